/*
 * A background thread that fills the update panel's news pane and finishes laying out its frame.
 * It then signals completion by adding an element to the shared done vector and notifying its
 * waiters. The signal is sent even if loading or layout throws, so a thread waiting on done is not
 * left blocked.
 */
package com.lorrelia.synchronizer;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.net.URL;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JScrollPane;

final class NewsLoader extends Thread {
   private UpdatePanel holder;
   private final Vector done;

   NewsLoader(UpdatePanel holder, Vector done) {
      this.holder = holder;
      this.done = done;
   }

   public final void run() {
      try {
         try {
            // The current time is appended as a query string so each request has a distinct URL
            // and a cached copy is not reused. On any failure, the localized fallback text is
            // shown instead.
            this.holder.linkPane.setPage(new URL(this.holder.updater.getBaseUrl() + "news.mu.htm?" + System.currentTimeMillis()));
         } catch (Exception e) {
            this.holder.linkPane.setText(FileUtils.getMessages().getString("informationsText"));
         }

         this.holder.width = this.holder.frame.getWidth();
         this.holder.height = this.holder.frame.getHeight();
         Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
         // This centers the frame. For example, a 600-pixel-wide frame on a 1920-pixel screen gets
         // x = 960 - 300 = 660.
         int x = screenSize.width / 2 - this.holder.width / 2;
         int y = screenSize.height / 2 - this.holder.height / 2;
         this.holder.frame.setBounds(x, y, this.holder.width, this.holder.height);
         this.holder.linkPane.setEditable(false);
         JScrollPane scrollPane = new JScrollPane(this.holder.linkPane);
         scrollPane.setBounds(UpdatePanel.margin, UpdatePanel.margin + 140, UpdatePanel.panelWidth - 40, 179);
         JLabel label;
         (label = new JLabel(FileUtils.getMessages().getString("informations"))).setBounds(UpdatePanel.margin + 2, UpdatePanel.margin + 110, 150, 40);
         this.holder.frame.add(scrollPane);
         this.holder.frame.add(label);
      } catch (Throwable e) {
         e.printStackTrace();
      }

      synchronized(this.done) {
         this.done.add(1);
         this.done.notifyAll();
      }
   }
}
