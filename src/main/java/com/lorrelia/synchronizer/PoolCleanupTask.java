/*
 * Timer task that holds the pool lock and, at most once every ten seconds, removes and cancels
 * each idle slot whose release timestamp, looked up by hash code, is over two minutes old.
 */
package com.lorrelia.synchronizer;

import java.util.TimerTask;
import java.util.Vector;

final class PoolCleanupTask extends TimerTask
{
	@Override
	public final void run()
	{
		synchronized (WorkerPool.pool)
		{
			long now = 0;
			if ((now = System.currentTimeMillis()) - WorkerPool.lastCleanup >= 10 * 1000)
			{
				WorkerPool.lastCleanup = now;
				Vector<PoolSlot> oldSlots = new Vector();
				for (PoolSlot slot : (Vector<PoolSlot>) WorkerPool.pool)
					if (now - (Long) WorkerPool.timestamps.get(slot.hashCode()) > 120 * 1000)
						oldSlots.add(slot);
				for (PoolSlot poolSlot : oldSlots)
				{
					WorkerPool.pool.remove(poolSlot);
					WorkerPool.timestamps.remove(poolSlot.hashCode());
					poolSlot.cancel();
				}

			}
		}

	}
}
