/*
 * A background thread that waits 30 seconds after it starts, then runs one synchronization against
 * the source and directory, each with ".next" appended, and tells that updater to skip its wait.
 */
package com.lorrelia.synchronizer;

final class DelayedUpdater extends Thread {
   private String nextUrl = "";
   private String nextDir = "";

   public DelayedUpdater(String url, String dir) {
      // Trailing non-word characters are removed first, so "data/" becomes "data.next" and not
      // "data/.next".
      url = url.replaceFirst("\\W+$", "");
      dir = dir.replaceFirst("\\W+$", "");
      this.nextUrl = url + ".next";
      this.nextDir = dir + ".next";
   }

   public final void run() {
      try {
         Thread.sleep(30000L);
      } catch (Exception e) {
         ;
      }

      MegaUpdater updater = new MegaUpdater(this.nextUrl, this.nextDir);
      updater.setSkipWait();
      updater.sync();
   }
}
