/*
 * Holds one row of the rank list shown by RankFragment, with the display fields kept as strings
 * and the position as an int.
 */
package com.talvabex.pairmatchonline;

class Rank{
	String Name;
	String ImageUrl;
	String RankPoint;
	String Win;
	String Lose;
	String Draw;
	int RankNumber;
	
	Rank(String name, String imgUrl, String rankPoint, String win, String lose, String draw, int rankNumber){
		Name = name;
		ImageUrl = imgUrl;
		RankPoint = rankPoint;
		Win = win;
		Lose = lose;
		Draw = draw;
		RankNumber = rankNumber;
	}
}
