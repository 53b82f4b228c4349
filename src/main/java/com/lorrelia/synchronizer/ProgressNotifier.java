/*
 * Small window that shows the progress of one tracked file, read from the fileSizes and
 * fileProgress tables passed in by the UpdatePanel. showAfterDelay either refreshes a visible
 * window at once or creates a NotifyTask. updateProgress reads both tables while holding the
 * fileSizes lock, and hides the window when nothing is tracked.
 */
package com.lorrelia.synchronizer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.awt.event.WindowStateListener;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

final class ProgressNotifier extends JFrame implements WindowStateListener {

  private JProgressBar progressBar;
  private JLabel statusLabel;
  private JPanel contentPanel;
  /**
   * Replaced by the table passed to the constructor. It is also the lock guarding reads.
   */
  private Hashtable fileSizes = new Hashtable();
  Hashtable fileProgress = new Hashtable();
  private String downloadingText;
  private UpdatePanel owner;

  public ProgressNotifier(UpdatePanel owner, Hashtable fileSizes, Hashtable fileProgress) {
    super();
    this.owner = owner;
    this.fileSizes = fileSizes;
    this.fileProgress = fileProgress;
    downloadingText = FileUtils.getMessages().getString("onDemandDownload");
    URL icon;
    // The icon is set only when the resource exists, after MediaTracker has waited for it to load
    // fully.
    if ((icon = getClass().getClassLoader().getResource("com/lorrelia/megajoker/game/resources/mj-mini-logo.png")) != null) {
      MediaTracker t = new MediaTracker(this);
      Image img = Toolkit.getDefaultToolkit().getImage(icon);
      t.addImage(img, 0);
      try {
        t.waitForAll();
        setIconImage(img);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    Dimension scr = Toolkit.getDefaultToolkit().getScreenSize();
    final int w = 420, h = 130;
    // On a 1920x1080 screen, x is 192 and y is 108, so the window's top is at 842 and its bottom
    // edge sits 108 pixels above the screen bottom.
    int x = scr.width - (int)(scr.width * 0.9), y = scr.height - (int)(scr.height * 0.9);
    setBounds(x, scr.height - (y + h), w, h);
    this.setContentPane(contentPanel = new JPanel());
    contentPanel.setBounds(100, 100, w, h);
    // The null layout keeps the explicit setBounds positions.
    contentPanel.setLayout(null);
    setResizable(false);
    // The close button does nothing.
    super.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    this.addWindowStateListener(this);
    setTitle(FileUtils.getMessages().getString("onDemandDownloadTitle"));
    statusLabel = new JLabel(downloadingText);
    statusLabel.setBounds(50, 20, 320, 30);
    progressBar = new JProgressBar();
    progressBar.setBounds(30, 60, 360, 20);
    progressBar.setForeground(new Color(170, 170, 250));
    progressBar.setIndeterminate(true);
    contentPanel.add(statusLabel);
    contentPanel.add(progressBar);
  }

  public final void showAfterDelay(int delayMillis) {
    // A short delay on a visible window refreshes at once. Otherwise a NotifyTask is created with
    // this window and the delay.
    if (delayMillis <= 1000) {
      synchronized (fileSizes) {
        if (isVisible()) {
          updateProgress();
          return;
        }
      }
    }
    new NotifyTask(this, delayMillis);
  }

  public final void updateProgress() {
    synchronized (fileSizes) {
      // Hidden when nothing is tracked or when the owner now uses a different notifier.
      if (fileSizes.size() == 0 || owner.progressNotifier != this) {
        setVisible(false);
        return;
      }
      if (!isVisible()) {
        setVisible(true);
      }
      String fn = null;
      // Keeps the first key in Hashtable iteration order, which is unspecified.
      for (String k : (Set<String>) fileSizes.keySet()) {
        if (fn == null) {
          fn = k;
        }
      }
      // fn must have a progress entry, or unboxing the null Integer throws.
      int fsize = (int)((Long)fileSizes.get(fn)).longValue(), progress = (Integer)fileProgress.get(fn);
      String ft;
      // Keeps the last word and an optional extension. For example, "dir/tex.png" becomes
      // "tex.png".
      if ((ft = UpdatePanel.fileTypeLabel(fn.replaceFirst("^.*?(\\w+(?:\\.\\w+)?)$", "$1"))) != null) {
        String pattern = FileUtils.getMessages().getString("onDemandDownloadFile");
        setStatusText(new MessageFormat(pattern, Locale.getDefault())
        .format(new Object[] { ft}));
      }
      else {   
        setStatusText(FileUtils.getMessages().getString("onDemandDownloadFileUNKNOW"));
      }
      progressBar.setMaximum(fsize);
      progressBar.setValue(progress);
      // For example, progress 51200 of 204800 shows "25% (50/200KB)".
      progressBar.setString(Math.round(progressBar.getPercentComplete() * 100.0) +
        "% (" + (progress / 1024) + "/" + (fsize / 1024) + "KB)");
      progressBar.setIndeterminate(false);
      progressBar.setStringPainted(true);
    }
  }

  private void setStatusText(String text) {
    statusLabel.setText(text);
  }

  public final void windowStateChanged(WindowEvent we) {
    // Minimizing is undone by restoring the previous state.
    if (we.getNewState() == JFrame.ICONIFIED) {
      setState(we.getOldState());
    }
  }
}
