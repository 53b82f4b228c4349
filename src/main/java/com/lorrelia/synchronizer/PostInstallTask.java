package com.lorrelia.synchronizer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Hashtable;
import java.util.regex.Matcher;

class PostInstallTask extends Thread {
   private String url = "";
   private String installDir = "";

   public PostInstallTask(String url, String installDir) {
      this.url = url;
      this.installDir = installDir;
   }

   public void run() {
      try {
         Thread.sleep(30000L);
      } catch (Exception e) {
         ;
      }

      MegaUpdater updater = new MegaUpdater(this.url, this.installDir);
      updater.setSkipWait();
      int updated = updater.sync();

      if(System.getProperty("os.name").startsWith("Linux")) {
         try {
            Process process = Runtime.getRuntime().exec(new String[] {"chmod", "-R", "+x", this.installDir});
            // Waiting for chmod means the permissions are set before any finalizer command is
            // written.
            process.waitFor();
         } catch (Exception e) {
            return;
         }
      }

      if(updated > 0) {
         try {
            String osName = System.getProperty("os.name");
            File installFile = new File(this.installDir + "/finalizer.install");
            BufferedReader reader = new BufferedReader(new FileReader(installFile));
            Hashtable commands = new Hashtable();
            String line;

            // each line is "<os>=<command parts separated by spaces>"
            while((line = reader.readLine()) != null) {
               String[] keyValue;
               // a blank line or one without "=" names no command
               if((keyValue = line.split("=")).length < 2) {
                  continue;
               }
               // Only the text between the first and second "=" is used, so "linux=run x=1" gives
               // the command "run x".
               String[] parts = keyValue[1].split(" ");

               for(int i = 0; i < parts.length; i++) {
                  if(parts[i].contains("%JAVA_HOME%")) {
                     // quoteReplacement keeps backslashes and "$" in the path literal, as in
                     // Windows paths.
                     parts[i] = parts[i].replaceAll("\\Q%JAVA_HOME%\\E", Matcher.quoteReplacement(System.getProperty("java.home")));
                  }

                  if(parts[i].contains("%INSTALLDIR%")) {
                     parts[i] = parts[i].replaceAll("\\Q%INSTALLDIR%\\E", Matcher.quoteReplacement(this.installDir));
                  }
               }

               // A later line with the same OS key replaces the earlier one.
               commands.put(keyValue[0], parts);
            }
            reader.close();

            File todoFile = new File(this.installDir + "/todo");
            todoFile.createNewFile();
            FileWriter writer = new FileWriter(todoFile);
            try {
               if(osName.startsWith("Windows")) {
                  String[] parts;
                  int count = (parts = (String[])commands.get("windows")).length;

                  for(int i = 0; i < count; i++) {
                     writer.write(parts[i]);
                     // Parts are joined by spaces with a closing newline, so
                     // ["java","-jar","x.jar"] writes "java -jar x.jar\n".
                     writer.write(i < count - 1 ? " " : "\n");
                  }
               } else if(osName.startsWith("Linux")) {
                  String[] parts;
                  int count = (parts = (String[])commands.get("linux")).length;

                  for(int i = 0; i < count; i++) {
                     writer.write(parts[i]);
                     writer.write(i < count - 1 ? " " : "\n");
                  }
               }

               writer.flush();
            } finally {
               writer.close();
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      // These are read even when sync updated nothing.
      String appUrl = System.getProperty("SYNC_APP_URL");
      String appInstall = System.getProperty("SYNC_APP_INSTALL");
      // Chains the next update only when both system properties are set.
      if(appUrl != null && appInstall != null) {
         (new DelayedUpdater(appUrl, appInstall)).start();
      }

   }
}
