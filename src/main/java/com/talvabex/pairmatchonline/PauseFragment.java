/*
 * Pause dialog for the single-player game, offering resume, home, stage select and retry. Resume,
 * like cancelling the dialog, restarts play through MainActivity's single-game fragment. The other
 * three buttons first hide the get-ready image at once and stop the game timer. Then, 20 ms later
 * on the main thread, they dismiss the dialog and either navigate through the Listener or reset
 * the stage and the progress bar. setListener must be called before any button other than resume
 * is pressed.
 */
package com.talvabex.pairmatchonline;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

public class PauseFragment extends DialogFragment implements View.OnClickListener{
	Dialog dialog;

	Listener mListener = null;

	Handler mHandler = new Handler();
	
	static PauseFragment newInstance(int num) {
		PauseFragment f = new PauseFragment();
		Bundle args = new Bundle();
        args.putInt("num", num);
        f.setArguments(args);
        return f;
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_pause, container, false);
		// The title feature must be requested before content is shown. The transparent background
		// leaves only the layout visible.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		
		view.findViewById(R.id.btn_resume).setOnClickListener(this);
        view.findViewById(R.id.btn_home).setOnClickListener(this);
        view.findViewById(R.id.btn_stage).setOnClickListener(this);
        view.findViewById(R.id.btn_retry).setOnClickListener(this);
		
		return view;
	}

	@Override
	public void onResume(){
		super.onResume();
		// Sizing is done here, once the dialog window exists, so the dialog covers the full device
		// size stored on MainActivity.
		Window window = getDialog().getWindow();
		window.setLayout(MainActivity.deviceWidth, MainActivity.deviceHeight);
		window.setGravity(Gravity.CENTER);
	}
	
	/**
	 * Cancelling the dialog, such as with the back button, resumes play the same way as the resume
	 * button.
	 */
	@Override
    public void onCancel(DialogInterface dialog) {
		 ((MainActivity)getActivity()).mSingleGameFragment.play();
    }
	
	// Callback interface
    public interface Listener {
        public void onBackToHomeRequested();
        public void onStageSelectRequested(int direction);
        public void onHideGetReadyImage();
        public void onHideGetReadyImageImmediately();
    }
    public void setListener(Listener l){
    	mListener = l;
    }

	@Override
	public void onClick(View view) {
		MainActivity.mVib.vibrate(10);
		SoundManager.getInstance().play(SoundManager.SOUND_BBOK);
		if(view.getId() == R.id.btn_resume){
			((MainActivity)getActivity()).mSingleGameFragment.play();
			dismiss();
		}else if(view.getId() == R.id.btn_home){
			mListener.onHideGetReadyImageImmediately();
			SingleGameSurfaceView.timerControl = SingleGameSurfaceView.TIMER_STOP;
			// Home and stage select also mark the game fragment as ended; retry does not.
			SingleGameFragment.isGameplayFragmentEndedNow = true;
			// Dismissal and navigation run 20 ms later, after the timer flag and the ended flag
			// have already been set.
			mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                	PauseFragment.this.dismiss();
                	mListener.onBackToHomeRequested();
                }
            }, 20);
			
		}else if(view.getId() == R.id.btn_stage){
			mListener.onHideGetReadyImageImmediately();
			SingleGameSurfaceView.timerControl = SingleGameSurfaceView.TIMER_STOP;
			SingleGameFragment.isGameplayFragmentEndedNow = true;
			mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                	PauseFragment.this.dismiss();
                	mListener.onStageSelectRequested(MainActivity.ANIMATION_SLIDE_LEFT_IN);
                }
            }, 20);
			
		}else if(view.getId() == R.id.btn_retry){
			// Retry shows 0.0 on the timer right away; after the delay, it rebuilds the stage
			// through the static surface and empties the progress bar in the game view.
			mListener.onHideGetReadyImageImmediately();
			((TextView)getActivity().findViewById(R.id.time)).setText("0.0");
			SingleGameSurfaceView.timerControl = SingleGameSurfaceView.TIMER_STOP;
			mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                	PauseFragment.this.dismiss();
                	SingleGameFragment.surface.SetStage();
                    ProgressBar progressbar = (ProgressBar) SingleGameFragment.gameTotalView.findViewById(R.id.progressbar);
                    progressbar.setProgress(0);
                }
            }, 20);
			
		}
	}
}
