/*
 * Runnable that shows the exit dialog for the listener's frame, then sets the shared always-on-top
 * flag back to true.
 */
package unnamed;

final class CloseTask
implements Runnable
{
  private CloseButtonListener listener;

  CloseTask(CloseButtonListener listener)
  {
    this.listener = listener;
  }

  public final void run() {
    // DownloadingFrame.updateProgress applies the restored flag to the window on its next call.
    ExitWindow.showExitDialog(this.listener.frame);

    // Restored once showExitDialog returns.
    DownloadingFrame.alwaysOnTop = true;
  }

}
