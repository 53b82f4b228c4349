/*
 * Worker thread that starts itself on construction, waits on lock until pendingTask is set, runs
 * the task, then hands itself back through WorkerPool.release while still running. cancel clears
 * the task, stops the loop and wakes the thread.
 */
package com.lorrelia.synchronizer;

public final class PoolSlot extends Thread {

  private boolean running = true;
  Job pendingTask = null;
  Object lock = new Object();

  public PoolSlot() {
    start();
  }

  public final void cancel() {
    boolean wasBusy = false;
    synchronized (lock) {
      wasBusy = (pendingTask != null);
      pendingTask = null;
      running = false;
      lock.notifyAll();
    }
    // A slot with a pending task is stopped at once. An idle one gets a StopTimerTask scheduled
    // 1000 ms later.
    if (wasBusy) {
      try {
        stop();
      } catch (Exception ex) {}
    }
    else {
      WorkerPool.schedule(1000L, new StopTimerTask(this));
    }
  }

  @Override
  public final void run() {
    while (running) {
      try {
        synchronized (lock) {
          while (pendingTask == null && running) {
            try {
              lock.wait();
            } catch (Exception ex) {}
           }
        }
        // Woken by cancel with no task, so the thread ends.
        if (pendingTask == null && !running) {
          return;
        }
        pendingTask.run();
      } catch (Exception e) {
        e.printStackTrace();
      }
      if (running) {
        WorkerPool.release(this);
      }
    }
  }
}
