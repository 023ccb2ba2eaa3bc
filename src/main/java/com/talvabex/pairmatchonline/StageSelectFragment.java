/*
 * Single-player stage selection screen. On each start it reloads the stages table into Stages,
 * then sets the button images of unlocked stages and their star badges. Tapping an unlocked stage
 * stores its 1-based number in MainActivity.mStage and asks the listener to start the game. Stages
 * has one row per stage: column 0 is the open flag and column 1 the star count.
 */
package com.talvabex.pairmatchonline;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class StageSelectFragment extends Fragment implements View.OnClickListener{

    public interface Listener {
        public void onStartGameRequested();
    	public void onShowSlidingMenuRequested();
    }
	Listener mListener = null;
	
	/**
	 * Indexed directly by the table's stage column, so stored stage values must be 0-based and
	 * below MAX_SINGLE_STAGE.
	 */
	int[][] Stages = new int[MainActivity.MAX_SINGLE_STAGE][2];
	
	View view;
	
	/**
	 * The loops use the same index i in CLICKABLES, DRAWABLES and STARS, so the first twelve
	 * entries must stay in the same order in all three. The sliding-menu button comes last and is
	 * outside the stage range only while MAX_SINGLE_STAGE is at most 12.
	 */
	final int[] CLICKABLES = new int[]{
			R.id.btn_stage01, R.id.btn_stage02, R.id.btn_stage03,
			R.id.btn_stage04, R.id.btn_stage05, R.id.btn_stage06,
			R.id.btn_stage07, R.id.btn_stage08, R.id.btn_stage09,
			R.id.btn_stage10, R.id.btn_stage11, R.id.btn_stage12,
			R.id.btn_slidingmenu
		};
	
	final int[] DRAWABLES = new int[]{
			R.drawable.selector_btn_stage01, R.drawable.selector_btn_stage02, R.drawable.selector_btn_stage03,
			R.drawable.selector_btn_stage04, R.drawable.selector_btn_stage05, R.drawable.selector_btn_stage06,
			R.drawable.selector_btn_stage07, R.drawable.selector_btn_stage08, R.drawable.selector_btn_stage09,
			R.drawable.selector_btn_stage10, R.drawable.selector_btn_stage11, R.drawable.selector_btn_stage12
	};
	
	final int[] STARS = new int[]{
			R.id.star_stage01, R.id.star_stage02, R.id.star_stage03,
			R.id.star_stage04, R.id.star_stage05, R.id.star_stage06,
			R.id.star_stage07, R.id.star_stage08, R.id.star_stage09,
			R.id.star_stage10, R.id.star_stage11, R.id.star_stage12
	};

	public StageSelectFragment() {}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_stageselect, container, false);

		for(int i : CLICKABLES) {
			view.findViewById(i).setOnClickListener(this);
		}
		return view;
	}
    
    @Override
    public void onStart() {
    	super.onStart();
    	// Reading on every start picks up stages opened or stars earned since the screen was last
    	// shown.
    	readDB();
    	updateImages();
    }
	
	void updateImages()
	{
		for(int i=0;i<MainActivity.MAX_SINGLE_STAGE;i++){
			// Locked stages keep the background the layout gives them.
			if(Stages[i][0] == 1){
				view.findViewById(CLICKABLES[i]).setBackgroundResource(DRAWABLES[i]);
			}
			
        	// Star values other than 1, 2 or 3 leave the star view as the layout set it.
        	if(Stages[i][1] != 0){
    			switch(Stages[i][1]){
    			case 1: view.findViewById(STARS[i]).setBackgroundResource(R.drawable.star1); break;
    			case 2: view.findViewById(STARS[i]).setBackgroundResource(R.drawable.star2); break;
    			case 3: view.findViewById(STARS[i]).setBackgroundResource(R.drawable.star3); break;
    			}
        	}
		}
	}
	
	void readDB()
	{	
		SQLiteDatabase db = MainActivity.m_dbhelper_single.getReadableDatabase();
        Cursor cursor = db.query("stages", new String[]{"stage", "open", "star"}, null, null, null, null, "stage");
        
        for(int i=0;i<MainActivity.MAX_SINGLE_STAGE;i++){
        	// Cleared first, so stages that have no row in the table read as locked with no stars.
        	Stages[i][0] = 0; Stages[i][1] = 0;
        }      
        
        if(cursor.getCount() > 0){
        	while(cursor.moveToNext()){
        		// Rows arrive sorted by stage; if a stage value appears twice, the later row
        		// overwrites the earlier one.
        		Stages[cursor.getInt(0)][0] = cursor.getInt(1);
        		Stages[cursor.getInt(0)][1] = cursor.getInt(2);
        	}
        }
        cursor.close();
        db.close();
        
        // The first stage is forced open after reading, whatever the table holds.
        Stages[0][0] = 1;
	}

	public void setListener(Listener l) {
		mListener = l;
	}

	@Override
	public void onClick(View view) {
		MainActivity.mVib.vibrate(10);
		SoundManager.getInstance().play(SoundManager.SOUND_BBOK);
		if(view.getId() != R.id.btn_slidingmenu){
			// The loop sets choice to the matching index; for example, btn_stage05 gives i = 4 and
			// then mStage 5. An id that matches no stage button leaves choice at 0.
			int choice = 0;    
			
			for (int i = 0; i < MainActivity.MAX_SINGLE_STAGE; i++) {
				if(view.getId() == CLICKABLES[i]) choice = i;
			}
			
			// Tapping a locked stage only gives the vibration and the click sound.
			if(Stages[choice][0] != 0) 
			{
				MainActivity.mStage = choice+1;
				mListener.onStartGameRequested();
			}
		}else{
			mListener.onShowSlidingMenuRequested();
		}
	}
}
