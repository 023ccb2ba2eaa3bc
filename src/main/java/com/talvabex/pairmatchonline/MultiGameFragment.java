/*
 * Inflates the two-player game layout, finds its surface view and passes it the Listener stored by
 * setListener. The inflated root goes into a static field, so it refers to the view most recently
 * created by any instance.
 */
package com.talvabex.pairmatchonline;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MultiGameFragment extends Fragment {
	public static View view;
	MultiGameSurfaceView surface;

	public interface Listener {
		public void onMainGameChoiceRecord(int choice);
		public void onMatchedRequested();
		public void onMatchEndRequested();
		public void ChangeTurn();
	}

	Listener mListener = null;

	public MultiGameFragment() {}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_gameplay_multi, container, false);

		surface = (MultiGameSurfaceView)view.findViewById(R.id.surface);
		// The listener is handed on here, so setListener must come before the view is created.
		surface.setListener(mListener);

		return view;
	}

	public void setListener(Listener l) {
		mListener = l;
	}
}
