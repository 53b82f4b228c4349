/*
 * A timer task that closes a connection when the oldest timestamp in its queue is older than the
 * timeout. Otherwise it asks the PartDownloader to schedule another check.
 */
package com.lorrelia.synchronizer;

import java.util.TimerTask;
import java.util.Vector;

final class QueueTimeoutTask extends TimerTask {
   private PartDownloader owner;
   private final Vector queue;
   private final int timeoutMs;
   private final SyncSocket connection;

   QueueTimeoutTask(PartDownloader owner, Vector queue, int timeoutMs, SyncSocket connection) {
      this.owner = owner;
      this.queue = queue;
      this.timeoutMs = timeoutMs;
      this.connection = connection;
   }

   public final void run() {
      synchronized(this.queue) {
         // An empty queue ends the checks: nothing is closed and no new check is scheduled.
         if(this.queue.size() > 0) {
            Long oldest = (Long)this.queue.get(0);
            if(System.currentTimeMillis() - oldest.longValue() > timeoutMs) {
               this.connection.close();
            } else if(this.queue.size() > 0) {
               owner.scheduleTimeout(this.connection, this.queue, timeoutMs);
            }
         }

      }
   }
}
