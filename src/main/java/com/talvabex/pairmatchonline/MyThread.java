/*
 * Base thread with a volatile run flag that subclass loops poll.
 */
package com.talvabex.pairmatchonline;

public class MyThread extends Thread{
	volatile boolean m_run = false;
	public void setRunning(boolean run)
	{
		m_run = run;
	}
}
