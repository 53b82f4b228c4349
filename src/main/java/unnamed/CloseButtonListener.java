/*
 * Handles a click on the download window's close button by clearing the shared always-on-top flag
 * and handing a CloseTask to the Swing event thread to run later.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

final class CloseButtonListener
implements ActionListener
{
  DownloadingFrame frame;

  CloseButtonListener(DownloadingFrame frame)
  {
    this.frame = frame;
  }

  public final void actionPerformed(ActionEvent event)
  {
    DownloadingFrame.alwaysOnTop = false;

    SwingUtilities.invokeLater(new CloseTask(this));
  }
}
