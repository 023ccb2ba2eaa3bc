/*
 * Builds the main menu screen: the single-play, multi-play and sliding-menu buttons are wired to
 * this fragment, and a floating animation starts on the two play buttons. Each click gives a short
 * vibration and a sound, then is forwarded to the Listener. setListener must be called before the
 * view is created, because the first creation calls mListener. The host activity must be a
 * MainActivity.
 */
package com.talvabex.pairmatchonline;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

public class MainMenuFragment extends Fragment implements View.OnClickListener{
	View view;
	Listener mListener = null;
	Animation floatingAnimation1, floatingAnimation2;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_mainmenu, container, false);
		
		int[] CLICKABLES = {R.id.btn_singleplay, R.id.btn_multiplay, R.id.btn_slidingmenu};
        for(int id : CLICKABLES){
            view.findViewById(id).setOnClickListener(this);
        }
        
        floatingAnimation1 = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_float1);
        floatingAnimation2 = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_float2);
        
        view.findViewById(R.id.btn_singleplay).startAnimation(floatingAnimation1);
        view.findViewById(R.id.btn_multiplay).startAnimation(floatingAnimation2);
        
        // A flag on MainActivity makes the intro run once per activity instance. On the first
        // creation, the app name views are hidden, the cover is shown and the listener plays the
        // first animations; later recreations skip all of this.
        if(!((MainActivity) getActivity()).isAlreadyExecutedForAnimation){
        	((MainActivity) getActivity()).isAlreadyExecutedForAnimation = true;
        	
        	view.findViewById(R.id.appname1).setVisibility(View.INVISIBLE);
        	view.findViewById(R.id.appname2).setVisibility(View.INVISIBLE);
        	view.findViewById(R.id.cover).setVisibility(View.VISIBLE);
        	mListener.initFirstAnimations();
        }
		
        return view;
	}
	public void setListener(Listener l){
	   	mListener = l;
	}
	    
	@Override
	public void onClick(View view) {
		MainActivity.mVib.vibrate(10);
		
	    // Single play asks for stage select with a slide-right-in animation, multi play asks for a
	    // quick game, and the menu button opens the sliding menu; any other id does nothing.
	    switch(view.getId())
	    {   
        case R.id.btn_slidingmenu:
        	SoundManager.getInstance().play(SoundManager.SOUND_BBOK);
        	mListener.onShowSlidingMenuRequested();
	        break;
	        
	    case R.id.btn_singleplay:
	    	SoundManager.getInstance().play(SoundManager.SOUND_BIRD);
	    	mListener.onStageSelectRequested(MainActivity.ANIMATION_SLIDE_RIGHT_IN);
	        break;
	    case R.id.btn_multiplay:
	    	SoundManager.getInstance().play(SoundManager.SOUND_BIRD);
	    	mListener.onQuickGameRequested();
	        break;
	        
	    default: 
    		break;
	   }
	}
	
	/**
	 * Implemented by the host to carry out the navigation this menu requests.
	 */
	public interface Listener {
	    public void onShowSlidingMenuRequested();
	    public void onStageSelectRequested(int direction);
	    public void onQuickGameRequested();
	    public void initFirstAnimations();
	}

}
