/*
 * Holds one card's number, effect number, screen rectangle, drawing offsets and state (closed,
 * shown, player-open or matched), and animates a flip by narrowing and then widening that
 * rectangle on a background thread. setStateWithFlip stores the new state at once but raises
 * isStillBackside or isStillFrontside. The flip thread clears that flag when the rectangle reaches
 * its narrowest point, so the old face can still be reported during the first half of the flip.
 */
package com.talvabex.pairmatchonline;

import android.graphics.Rect;

public class Card{
	public static int TEMP = 0;
	
	public static final int CARD_CLOSE = 0;
	public static final int CARD_SHOW = 1;
	public static final int CARD_PLAYEROPEN = 2;
	public static final int CARD_MATCHED = 3;
	
	private boolean isEffectDone = false;

	private int offSetX = 0;
	private int offSetY = 0;

	private Rect m_rect;
	private int m_number;
	private boolean isStillBackside = false;
	private boolean isStillFrontside = false;
	private int cardStateFrom;
	private int m_state = CARD_CLOSE;

	private int m_effectNumber;


	//생성자
	public Card(int number){
		m_number = number;
		offSetX = 0;
		offSetY = 0;
		m_rect = new Rect(0,0,0,0);
	}

	public Card(int number, int effectNumber){
		this(number);
		m_effectNumber = effectNumber;
	}

	public void setOffSet(int x, int y){
		offSetX = x;
		offSetY = y;
	}

	public void setState(int STATE){
		m_state = STATE;
	}
	
	public void setIsEffectDone(boolean _bo){
		isEffectDone = _bo;
	}

	public void setNumber(int num){
		m_number = num;
	}

	public void setRect(int x0, int y0, int x1, int y1){
		m_rect.set(x0, y0, x1, y1);
	}

	/**
	 * The flag follows the from-state: from CARD_CLOSE the back stays up, and from any other state
	 * the front does. After starting the flip thread, the caller is blocked for about 30 ms.
	 */
	public void setStateWithFlip(int _cardStateFrom, int _cardStateTo){
		m_state = _cardStateTo;
		cardStateFrom = _cardStateFrom;
		isStillBackside = false;
		isStillFrontside = false;
		
		if(cardStateFrom == CARD_CLOSE){
			isStillBackside = true;
		}else{
			isStillFrontside = true;
		}
			
		Thread thread = new SetStateWithFlipThread();
		thread.start();
		
		try {
			Thread.sleep(30);
         } catch(Exception e){}  
	}
	
	public boolean isStillBackside(){
		return isStillBackside;
	}
	
	public boolean isStillFrontside(){
		return isStillFrontside;
	}
	
	public boolean isEffectDone(){
		return isEffectDone;
	}
	
	public int getState(){
		return m_state;
	}

	/**
	 * Maps CARD_MATCHED to CARD_CLOSE and every other state to CARD_MATCHED.
	 */
	public int getOppositeState(){
		return (getState() == CARD_MATCHED) ? CARD_CLOSE : CARD_MATCHED;
	}

	public int getOffSetX(){
		return offSetX;
	}

	public int getOffSetY(){
		return offSetY;
	}

	public int getNumber(){
		return m_number;
	}
	
	public int getEffectNumber(){
		return m_effectNumber;
	}


	public Rect getRect(){
		return m_rect;
	}

	/**
	 * Ten 12 ms steps move each side of the rect inward by px, then the still-side flag is
	 * cleared, then ten steps move the sides back out. Example: width 105 gives px = (105/10)/2 =
	 * 5, so the width falls to 5 at the midpoint and returns to 105.
	 */
	class SetStateWithFlipThread extends Thread{
		@Override
		public void run()
		{
			int width = m_rect.right - m_rect.left;
			int frame = 10;
			int px = (width/frame)/2;

			for(int i=0; i<frame; i++){
				m_rect.set(m_rect.left + px, m_rect.top, m_rect.right - px, m_rect.bottom);
				try {
					Thread.sleep(12);
		         } catch(Exception e){}  
			}
			if(isStillBackside){
				isStillBackside = false;
			}else{
				isStillFrontside = false;
			}
			for(int i=0; i<frame; i++){
				m_rect.set(m_rect.left - px, m_rect.top, m_rect.right + px, m_rect.bottom);
				try {
					Thread.sleep(12);
		         } catch(Exception e){}  
			}
		}
	}
}
