/*
 * Render loop for the multiplayer surface. While running, it locks the holder's canvas, draws the
 * view under the holder's lock, and posts the canvas in a finally block.
 */
package com.talvabex.pairmatchonline;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

public class MultiGameSurfaceViewThread extends MyThread{
	private SurfaceHolder m_surfaceHolder;
	private MultiGameSurfaceView m_cardgameview;

	public MultiGameSurfaceViewThread(SurfaceHolder surfaceHolder, MultiGameSurfaceView cardgameview) {
		m_surfaceHolder = surfaceHolder;
		m_cardgameview = cardgameview;
	}

	@Override
	public void run() {
		Canvas _canvas;
		while(m_run){
			_canvas = null;
			try{
				_canvas = m_surfaceHolder.lockCanvas(null);
				synchronized(m_surfaceHolder){
					m_cardgameview.Draw(_canvas);
				}
			}finally{
				// Only a canvas that was actually locked is posted back.
				if(_canvas != null){
					m_surfaceHolder.unlockCanvasAndPost(_canvas);
				}
			}
		}
	}

}
