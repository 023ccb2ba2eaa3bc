/*
 * Shows the result of a single-player stage. Creating the view stops the game timer. setFinalScore
 * supplies the time, best time and star count, and onStart posts three tasks that write the time
 * text, play the star drop-in, and switch the sign-in bars. Each button forwards to the listener;
 * the home, stage, retry and next buttons also clear isAnimationPlayed, so the stars animate again
 * the next time the screen starts. setListener and setFinalScore must be called before the
 * fragment starts, because the click handler and the posted tasks read those fields.
 */
package com.talvabex.pairmatchonline;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public class WinFragment extends Fragment implements View.OnClickListener {
    /**
     * Time in hundredths of a second, since timeTextUpdate divides it by 100 for display.
     */
    int mScore = 0;
    int mUserBest = 0;
    int mStar = 0;
    /**
     * When true the sign-in bar is visible and the signed-in bar is hidden, and when false the
     * reverse; updateUi applies it.
     */
    boolean mShowSignIn = false;
    /**
     * Stops the star animation from replaying on a later onStart of the same instance, for example
     * after coming back from the leaderboard; only the four navigation buttons reset it.
     */
    boolean isAnimationPlayed = false;
    
    
    View view;
    
    public interface Listener {
    	public void onBackToHomeRequested();
    	public void onStageSelectRequested(int direction);
    	public void onStartGameRequested();
    	public void onShowLeaderboardRequested();
    	public void onAdsWebPageRequested();
    	public void onSignInButtonClicked();
    	public void onShowSlidingMenuRequested();
    }

    Listener mListener = null;
    
    public WinFragment() {
        
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	
    	// timerControl is static, so the running game's timer is stopped here without a reference
    	// to the surface.
    	SingleGameSurfaceView.timerControl = SingleGameSurfaceView.TIMER_STOP;
    	
        view = inflater.inflate(R.layout.fragment_win, container, false);
        Log.d("WinFragment", "WinFragment onCreateView");
        
        final int[] CLICKABLES = {
        		R.id.btn_home, R.id.btn_stage, R.id.btn_retry, R.id.btn_next,
        		R.id.show_leaderboard_button, R.id.win_screen_sign_in_button, R.id.btn_slidingmenu
        		};
        for(int i : CLICKABLES) view.findViewById(i).setOnClickListener(this);
        
        return view;
    }
    
    public void setFinalScore(int time, int myBestTime, int star) {
    	mScore = time;
    	mUserBest = myBestTime;
    	mStar = star;
    	Log.d("WinFragment", "WinFragment setFinalScore");
    }
    
    public void setListener(Listener l) {
    	mListener = l;
    }

    @Override
    public void onStart() {
    	super.onStart();
    	Log.d("WinFragment", "WinFragment onStart");
    	
    	// The posted tasks run on the handler's looper after onStart returns, in the order they
    	// were posted.
    	mHandler.post(new Runnable(){
    		@Override
    		public void run() {
    			timeTextUpdate();
    		}
    	});
    	mHandler.post(new Runnable(){
    		@Override
    		public void run() {
    			if(isAnimationPlayed == false){
    				starAnimation(mStar);
    				isAnimationPlayed = true;
    			}
    		}
    	});
    	mHandler.post(new Runnable(){
    		@Override
    		public void run() {
    			updateUi();
    		}
    	});
    }

	private void timeTextUpdate() {
		TextView textview_scored = (TextView)view.findViewById(R.id.scored_time);
    	// For example, 1234 becomes 12.34 followed by the localized seconds string; dividing by a
    	// double keeps the fraction.
    	textview_scored.setText(mScore/(double)100 + " " + getString(R.string.seconds));
	}
	
	/**
	 * Each of the three stars fades in and drops from 10% of the device height above its place
	 * over 250 ms, starting after 500, 750 and 1000 ms so they land one after another. Earned
	 * stars also shrink from a larger scale, 1.5, 1.75 and 2.0 from left to right, and get a thud
	 * sound posted at the moment their drop ends (750, 1000 and 1250 ms). Unearned slots show the
	 * empty image.
	 */
	private void starAnimation(int howManyStars)
	{
		ImageView imgview_starleft = (ImageView)view.findViewById(R.id.star_left);
		AnimationSet animSet_left = new AnimationSet(true);
		
		Animation anim_alpha_left = new AlphaAnimation(0.0f, 1.0f);
		anim_alpha_left.setDuration(250);
		animSet_left.addAnimation(anim_alpha_left);
		
		Animation anim_trans_left = new TranslateAnimation(0,0,-MainActivity.deviceHeight*0.100f, 0);
		anim_trans_left.setDuration(250);
		animSet_left.addAnimation(anim_trans_left);
		
		if(howManyStars >= 1){
			Animation anim_shrink_left = new ScaleAnimation(1.5f, 1.0f, 1.5f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			anim_shrink_left.setDuration(250);
			animSet_left.addAnimation(anim_shrink_left);
		}
		animSet_left.setStartOffset(500);
		imgview_starleft.setAnimation(animSet_left);
		
		if(howManyStars >= 1){
			imgview_starleft.setImageResource(R.drawable.star);
		}else{
			imgview_starleft.setImageResource(R.drawable.star_empty);
		}
		imgview_starleft.startAnimation(animSet_left);
		
		if(howManyStars>=1){
			mHandler.postDelayed(new Runnable(){
				@Override
				public void run() {
					SoundManager.getInstance().play(SoundManager.SOUND_KOONG);
				}
			}, 750);
		}
		
		ImageView imgview_starcenter = (ImageView)view.findViewById(R.id.star_center);
		AnimationSet animSet_center = new AnimationSet(true);
		
		Animation anim_alpha_center = new AlphaAnimation(0.0f, 1.0f);
		anim_alpha_center.setDuration(250);
		animSet_center.addAnimation(anim_alpha_center);
		
		Animation anim_trans_center = new TranslateAnimation(0,0,-MainActivity.deviceHeight*0.100f, 0);
		anim_trans_center.setDuration(250);
		animSet_center.addAnimation(anim_trans_center);
		
		if(howManyStars >= 2){
			Animation anim_shrink_center = new ScaleAnimation(1.75f, 1.0f, 1.75f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			anim_shrink_center.setDuration(250);
			animSet_center.addAnimation(anim_shrink_center);
		}
		animSet_center.setStartOffset(750);
		imgview_starcenter.setAnimation(animSet_center);
		
		if(howManyStars >= 2){
			// The center star uses the star_up image, while the side stars use star.
			imgview_starcenter.setImageResource(R.drawable.star_up);
		}else{
			imgview_starcenter.setImageResource(R.drawable.star_empty);
		}
		imgview_starcenter.startAnimation(animSet_center);
		
		if(howManyStars>=2){
			mHandler.postDelayed(new Runnable(){
				@Override
				public void run() {
					SoundManager.getInstance().play(SoundManager.SOUND_KOONG);
				}
			}, 1000);
		}
		
		ImageView imgview_starRight = (ImageView)view.findViewById(R.id.star_right);
		AnimationSet animSet_right = new AnimationSet(true);
		
		Animation anim_alpha_right = new AlphaAnimation(0.0f, 1.0f);
		anim_alpha_right.setDuration(250);
		animSet_right.addAnimation(anim_alpha_right);
		
		Animation anim_trans_right = new TranslateAnimation(0,0,-MainActivity.deviceHeight*0.100f, 0);
		anim_trans_right.setDuration(250);
		animSet_right.addAnimation(anim_trans_right);
		
		// The third star needs exactly 3, so a count above 3 fills the first two stars and leaves
		// this one empty; for example, 4 shows two stars.
		if(howManyStars == 3){
			Animation anim_shrink_right = new ScaleAnimation(2.0f, 1.0f, 2.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			anim_shrink_right.setDuration(250);
			animSet_right.addAnimation(anim_shrink_right);
		}
		animSet_right.setStartOffset(1000);
		imgview_starRight.setAnimation(animSet_right);
		
		if(howManyStars==3){
			imgview_starRight.setImageResource(R.drawable.star);
		}else{
			imgview_starRight.setImageResource(R.drawable.star_empty);
		}
		imgview_starRight.startAnimation(animSet_right);
		
		if(howManyStars==3){
			mHandler.postDelayed(new Runnable(){
				@Override
				public void run() {
					SoundManager.getInstance().play(SoundManager.SOUND_KOONG);
				}
			}, 1250);
		}
	}

	void updateUi() {
		// Returns early when the fragment is not attached to an activity.
		if (getActivity() == null)
			return;
		
		view.findViewById(R.id.win_screen_sign_in_bar).setVisibility(
				mShowSignIn ? View.VISIBLE : View.GONE);
		
		view.findViewById(R.id.win_screen_signed_in_bar).setVisibility(
				mShowSignIn ? View.GONE : View.VISIBLE);
	}
	
	/**
	 * Holds the fragment only through a weak reference and handles no messages itself; all its
	 * work arrives as posted Runnables.
	 */
	static class MyInnerHandler extends Handler{
		WeakReference<WinFragment> mFrag;
		
		MyInnerHandler(WinFragment aFrag){
			mFrag = new WeakReference<WinFragment>(aFrag);
		}
	}
	/**
	 * Created with the fragment, so it uses the looper of the thread that builds it.
	 */
	MyInnerHandler mHandler = new MyInnerHandler(this);

	@Override
	public void onClick(View view) {
		MainActivity.mVib.vibrate(10);
		SoundManager.getInstance().play(SoundManager.SOUND_BBOK);
		
		if(view.getId() == R.id.btn_home) { 
			isAnimationPlayed = false;
			mListener.onBackToHomeRequested(); 
		}else if(view.getId() == R.id.btn_stage) {
			isAnimationPlayed = false;
			mListener.onStageSelectRequested(MainActivity.ANIMATION_SLIDE_LEFT_IN); 
		}else if(view.getId() == R.id.btn_retry){ 
			isAnimationPlayed = false;
			mListener.onStartGameRequested(); 
		}else if(view.getId() == R.id.btn_next){ 
			isAnimationPlayed = false;
			// On the last stage, Next does nothing beyond the click feedback; otherwise mStage
			// moves up, for example from 4 to 5, before the game is started again.
			if(MainActivity.mStage == MainActivity.MAX_SINGLE_STAGE)
				return;
			
			MainActivity.mStage++;
			mListener.onStartGameRequested(); 
	    }else if(view.getId() == R.id.show_leaderboard_button) {
			mListener.onShowLeaderboardRequested();
		}else if(view.getId() == R.id.win_screen_sign_in_button) {
			mListener.onSignInButtonClicked();
		}else if(view.getId() == R.id.btn_slidingmenu){
			mListener.onShowSlidingMenuRequested();
		}
	}

	/**
	 * Stores the choice and applies it at once when attached; onStart also applies it again
	 * through its posted updateUi.
	 */
	public void setShowSignInButton(boolean bShow) {
		mShowSignIn = bShow;
		updateUi();
	}
}
