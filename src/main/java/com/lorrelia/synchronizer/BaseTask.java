/*
 * Base class for scheduled jobs. Subclasses override doWork, and execute wraps it so that any
 * exception is printed rather than thrown.
 */
package com.lorrelia.synchronizer;

public class BaseTask extends Job {

  public BaseTask() {
    super(0, false);
  }

  public BaseTask(byte kind) {}

  public BaseTask(int delayMillis) {
    super(delayMillis);
  }

  public void doWork() {}

  @Override
  public void execute() {
    try {
      doWork();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }
}
