/*
 * Render loop that runs while m_run is set. Each pass locks the surface's canvas, lets the game
 * view draw into it while synchronized on the holder, and posts the frame.
 */
package com.talvabex.pairmatchonline;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

public class SingleGameSurfaceViewThread extends MyThread 
{
	private SurfaceHolder m_surfaceHolder = null;
	private SingleGameSurfaceView m_cardgameview = null;
	
	public SingleGameSurfaceViewThread(SurfaceHolder surfaceHolder, SingleGameSurfaceView cardgameview) 
	{
		m_surfaceHolder = surfaceHolder;
		m_cardgameview = cardgameview;
	}
	
	@Override
	public void run() 
	{		
		while(m_run)
		{
			Canvas _canvas = null;
			try
			{
				_canvas = m_surfaceHolder.lockCanvas(null);
	
				synchronized (m_surfaceHolder)
				{
					m_cardgameview.Draw(_canvas);
				}
			}
			finally
			{
				// lockCanvas returns null when the surface is not ready, and then nothing is
				// posted; the finally block still posts a locked canvas if Draw throws.
				if(_canvas != null)
				{
					m_surfaceHolder.unlockCanvasAndPost(_canvas);
				}
			}
		}
	}	
}
