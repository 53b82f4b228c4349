/*
 * Wraps a timer task and prints any Throwable it throws, so the shared java.util.Timer thread
 * keeps running.
 */
package com.lorrelia.synchronizer;

import java.util.TimerTask;

final class SafeTimerTask extends TimerTask
{
	private final TimerTask wrapped;

	SafeTimerTask(TimerTask task)
	{
		this.wrapped = task;
	}

	@Override
	public final void run()
	{
		try
		{
			wrapped.run();
		}
		catch (Throwable err)
		{
			err.printStackTrace();
		}
	}


}
