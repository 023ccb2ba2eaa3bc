/*
 * Repeats the view's CheckMatch in a tight loop while the run flag stays set.
 */
package com.talvabex.pairmatchonline;

public class MultiGameCheckMatchThread extends MyThread{
	private MultiGameSurfaceView m_View;
	
	public MultiGameCheckMatchThread(MultiGameSurfaceView _view) {
		m_View = _view;
	}
	
	@Override
	public void run() {
		while(m_run){
			m_View.CheckMatch();
		}
	}
}
