/*
 * Hosts the single-player game screen. It inflates the layout, wires the pause and sliding-menu
 * buttons, shows the stage-number image for MainActivity.mStage, and passes its listener to the
 * SingleGameSurfaceView held in a static field. Play is controlled only by writing the surface's
 * timerControl and mState_touch fields: pausing freezes the timer and blocks touches, and play
 * restarts the timer. setListener must be called before onCreateView, because that is where the
 * listener is handed to the surface.
 */
package com.talvabex.pairmatchonline;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class SingleGameFragment extends Fragment implements View.OnClickListener{
	public static View gameTotalView;
	public static SingleGameSurfaceView surface;
	/**
	 * When true, onPause does not request the pause dialog; every new instance resets it to false
	 * in onCreate.
	 */
	public static boolean isGameplayFragmentEndedNow = false;
	
    public interface Listener {
    	public void onEnterScoreRequested(int time, int bestTime, int star);    	
    	public void onHideGetReadyImage();    	
    	public void onHideGetReadyImageImmediately();
    	public void onShowGetReadyImage();
    	public void onPauseDialogRequested();
    	public void onShowSlidingMenuRequested();
    	public int getAcquiredNumOfStars();
    	public void checkForAchievements(String type, int checkingValue);
    }

    Listener mListener = null;

    public SingleGameFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	isGameplayFragmentEndedNow = false;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	gameTotalView = inflater.inflate(R.layout.fragment_gameplay_single, container, false);

       	final int[] CLICKABLES = {
       			R.id.btn_pause, R.id.btn_slidingmenu
       		};
       	for(int i : CLICKABLES) gameTotalView.findViewById(i).setOnClickListener(this);
       	
       	// stage number images are consecutive drawable resources, starting at the first stage
       	int imageNum = R.drawable.stagenum_01 + MainActivity.mStage - 1;
       	((ImageView)gameTotalView.findViewById(R.id.stagenum)).setImageResource(imageNum);
       	
    	surface = (SingleGameSurfaceView)gameTotalView.findViewById(R.id.surface);
    	surface.setListener(mListener);
    	
        return gameTotalView;
    }
    
    @Override
    public void onStart() {
    	super.onStart();

    	// Stage info is set up only on the first start after the surface marks itself new, so a
    	// later onStart, such as returning from the background, leaves the running stage alone.
    	if(surface.isViewCreatedFirst == true){
    		surface.SetStageInfo();
    		surface.isViewCreatedFirst = false;
    	}
    }
    
    @Override
    public void onPause() {
    	Log.d("viewTest", "GameplayFragment - onPause");
    	super.onPause();
    	// The timer is frozen on every pause. The dialog is requested only if the sliding menu is
    	// closed, the game has not ended, and no fragment tagged "dialog_pause" already exists, so
    	// a second dialog is not stacked on the first.
    	pauseWithoutPopup();
    	
    	Fragment prev = getFragmentManager().findFragmentByTag("dialog_pause");
		
		if(((MainActivity)getActivity()).mSlidingMenu == false && 
				!isGameplayFragmentEndedNow && prev == null)
			mListener.onPauseDialogRequested();
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// play sets TIMER_GO and pause TIMER_PAUSE; TIMER_STOP is set here and when the win screen opens.
    	surface.timerControl = SingleGameSurfaceView.TIMER_STOP;
    }
    
    public void setListener(Listener l) {
    	mListener = l;
    }
    
    public void pause()
    {
    	pauseWithoutPopup();
    	
    	// This button path checks only the sliding-menu flag before requesting the dialog, not the
    	// ended flag or an existing dialog.
    	if(((MainActivity)getActivity()).mSlidingMenu == false)
			mListener.onPauseDialogRequested();
    }
    
    public void pauseWithoutPopup()
    {
    	surface.timerControl = SingleGameSurfaceView.TIMER_PAUSE;
    	surface.mState_touch = SingleGameSurfaceView.STATE_UNTOUCHABLE;
    }
    
    public void play()
    {
    	surface.timerControl = SingleGameSurfaceView.TIMER_GO;
    	
    	// While the start countdown is still running, touches stay blocked even though the timer
    	// is running again.
    	if(surface.CountDown == 0)
    		surface.mState_touch = SingleGameSurfaceView.STATE_TOUCHABLE;
    }
	@Override
	public void onClick(View v) {
		MainActivity.mVib.vibrate(10);
		SoundManager.getInstance().play(SoundManager.SOUND_BBOK);

		switch (v.getId()) {
		case R.id.btn_pause: pause(); break;
		case R.id.btn_slidingmenu: {
			// Pauses only a running timer, so opening the menu from an already paused state leaves
			// the touch and timer state as they were.
			if(surface.timerControl == SingleGameSurfaceView.TIMER_GO)
				pauseWithoutPopup();
			mListener.onShowSlidingMenuRequested();
			break;
		}
		}
	}
}
