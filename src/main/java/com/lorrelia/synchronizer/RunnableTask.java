/*
 * Runs a FileTransferHandler as a task that schedules itself when constructed. BaseTask prints
 * anything it throws.
 */
package com.lorrelia.synchronizer;

final class RunnableTask
extends BaseTask {

  private final FileTransferHandler task;

  RunnableTask(FileTransferHandler task) {
    super();
    this.task = task;
    schedule();
  }

  @Override
  public final void doWork() {
    task.run();
  }
}
