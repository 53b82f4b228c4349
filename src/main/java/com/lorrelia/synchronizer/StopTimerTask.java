/*
 * A timer task that stops the given pool slot and ignores any exception the stop throws.
 */
package com.lorrelia.synchronizer;

import java.util.TimerTask;

final class StopTimerTask extends TimerTask {
   private PoolSlot timer;

   StopTimerTask(PoolSlot timer) {
      this.timer = timer;
   }

   public final void run() {
      try {
         this.timer.stop();
      } catch (Exception e) {
         ;
      }

   }
}
