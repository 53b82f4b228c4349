/*
 * Runs on a background thread: every 2.5 seconds until the progress bar reaches 1.0, it replaces
 * the loading label with the next of nine bundle messages, textLoad0 to textLoad8. It starts from
 * a random offset and wraps from textLoad8 back to textLoad0.
 */
package unnamed;

import java.util.ResourceBundle;

import javax.swing.JLabel;

final class LoadingTextRotator extends Thread
{
  private DownloadingFrame frame;

  LoadingTextRotator(DownloadingFrame frame)
  {
    this.frame = frame;
  }

  public final void run() {
    int i = (int)(Math.random() * 8.0D);

    while (this.frame.progressBar.getProgress() < 1.0F) {
      try {
        sleep(2500L);
      }
      catch (InterruptedException interruptedException) {
        interruptedException.printStackTrace();
      }

      if (this.frame.progressBar.getProgress() < 1.0F) {
        JLabel label = this.frame.loadingLabel;
        ResourceBundle bundle = this.frame.bundle;

        i++;
        label.setText(bundle.getString("textLoad" + i % 9));
      }
    }
  }
}
