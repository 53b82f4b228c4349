/*
 * Keeps up to five idle PoolSlot workers for reuse and one shared Timer for delayed tasks. release
 * parks a worker with a timestamp, or cancels it when five are already idle, then schedules a
 * cleanup. take reuses the oldest idle worker or makes a new one, and hands it the job under its
 * lock.
 */
package com.lorrelia.synchronizer;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class WorkerPool
{

	static Vector pool = new Vector();
	static Hashtable timestamps = new Hashtable();

	static long lastCleanup = 0;
	private static Timer timer = null;
	public static void release(PoolSlot worker)
	{
		worker.pendingTask = null;
		synchronized (pool)
		{
			if (pool.size() >= 5)
			{
				worker.cancel();
				return;
			}
			pool.add(worker);
			timestamps.put(worker.hashCode(), System.currentTimeMillis());
		}
		schedule(130000, new PoolCleanupTask());
	}

	private static PoolSlot acquire()
	{
		synchronized (pool)
		{
			if (pool.size() > 0)
			{
				PoolSlot worker = (PoolSlot) pool.remove(0);
				timestamps.remove(worker.hashCode());
				return worker;
			}
		}
		return new PoolSlot();
	}


	public static PoolSlot take(Job job)
	{
		PoolSlot worker = WorkerPool.acquire();
		synchronized (worker.lock)
		{
			worker.pendingTask = job;
			worker.lock.notifyAll();
		}

		return worker;
	}

	public static synchronized void schedule(long delay, TimerTask task)
	{
		// The timer is created on first use, and the method is synchronized so only one timer is
		// made.
		if (timer == null)
			timer = new Timer();
		SafeTimerTask wrapped = new SafeTimerTask(task);
		timer.schedule(wrapped, delay);


	}
}
