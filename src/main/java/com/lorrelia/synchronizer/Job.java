/*
 * Base class for units of work. schedule hands the job to WorkerPool at most once. run sleeps for
 * the optional delay, calls execute, and then marks the job finished so that await can return. The
 * result and the finished flag are guarded by one private lock, which every accessor uses.
 */
package com.lorrelia.synchronizer;

public abstract class Job implements Runnable {
   private int delayMs;
   private Object lock;
   private boolean finished;
   private Object result;
   private PoolSlot timer;

   public abstract void execute();

   public Job() {
      this(0);
   }

   public Job(int delayMs) {
      this(delayMs, true);
   }

   public Job(int delayMs, boolean scheduleNow) {
      this.delayMs = 0;
      this.lock = new Object();
      this.finished = false;
      this.result = null;
      this.delayMs = delayMs;
      // setUp runs inside the constructor, before any subclass field initializers. It also runs
      // before scheduling when scheduleNow is true, so subclasses that need their fields set pass
      // false and call schedule themselves.
      this.setUp();
      if(scheduleNow) {
         this.schedule();
      }

   }

   public void setUp() {
   }

   public final boolean isScheduled() {
      synchronized(this.lock) {
         return this.timer != null;
      }
   }

   public final void schedule() {
      synchronized(this.lock) {
         // A non-null timer means the job already holds a slot, so repeated calls do not hand it
         // over twice.
         if(this.timer == null) {
            this.timer = WorkerPool.take(this);
         }

      }
   }

   public void run() {
      try {
         if(this.delayMs > 0) {
            Thread.sleep(this.delayMs);
         }
      } catch (Exception e) {
         ;
      }

      // Throwable is caught so that finished is always set and waiters are woken even when execute
      // fails.
      try {
         this.execute();
      } catch (Throwable e) {
         e.printStackTrace();
      }

      synchronized(this.lock) {
         this.finished = true;
         this.lock.notifyAll();
      }
   }

   // waits until the job has run; a timeout of zero or less waits without limit, or until the
   // waiting thread is interrupted
   public final boolean await(int timeoutMs) {
      synchronized(this.lock) {
         long start = System.currentTimeMillis();

         while(!this.finished) {
            if(timeoutMs > 0) {
               long remaining;
               // The wait stops once 1 ms or less remains. For example, await(500) checked after
               // 499 ms returns false if the job has not finished.
               if((remaining = (long)timeoutMs - (System.currentTimeMillis() - start)) <= 1L) {
                  break;
               }

               try {
                  this.lock.wait(remaining);
               } catch (Exception e) {
                  ;
               }
            } else {
               try {
                  this.lock.wait();
               } catch (InterruptedException e) {
                  // the waiter is cancelled: keep its interrupt status and stop waiting
                  Thread.currentThread().interrupt();
                  break;
               }
            }
         }

         return this.finished;
      }
   }

   public final Object getResult() {
      synchronized(this.lock) {
         return this.result;
      }
   }

   public final void setResult(Object result) {
      synchronized(this.lock) {
         this.result = result;
      }
   }
}
