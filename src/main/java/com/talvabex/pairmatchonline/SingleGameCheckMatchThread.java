/*
 * Calls the view's CheckMatch again and again, with no wait between calls, for as long as m_run
 * stays set.
 */
package com.talvabex.pairmatchonline;

public class SingleGameCheckMatchThread extends MyThread
{
    private SingleGameSurfaceView m_View = null;	
	
    public SingleGameCheckMatchThread(SingleGameSurfaceView _view)
    {
    	m_View = _view;
    }
    
	@Override
	public void run()
	{
		while(m_run)
		{
			m_View.CheckMatch();
		}
	}
}
