/*
 * Collects named byte arrays read from files and writes them to one zip file. addFiles keys each
 * entry by the file's last path segment, so a later file with the same name replaces an earlier
 * one. save writes all entries sorted by name with one fixed timestamp, so the same inputs give
 * the same entry order and times.
 */
package com.lorrelia.synchronizer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ZipArchive {
   private Hashtable entries = new Hashtable();
   private File file;

   public ZipArchive(File file) {
      this.file = file;
   }

   public final synchronized boolean save() throws IOException {
      // With no entries, save writes nothing and returns false.
      if(this.entries.size() == 0) {
         return false;
      } else {
         TimeZone previousZone = TimeZone.getDefault();
         // ZipEntry converts the time to DOS form using the default zone, so the zone is swapped
         // for the write. It is restored in finally, even when writing fails.
         TimeZone.setDefault(TimeZone.getTimeZone("GMT-3"));

         boolean saved;
         try {
            Vector names = new Vector();
            Iterator keys = this.entries.keySet().iterator();

            while(keys.hasNext()) {
               String name = (String)keys.next();
               names.add(name);
            }

            Collections.sort(names);
            try (ZipOutputStream stream = new ZipOutputStream(new FileOutputStream(this.file))) {
               Iterator sortedNames = names.iterator();

               while(sortedNames.hasNext()) {
                  String name = (String)sortedNames.next();
                  ZipEntry entry = new ZipEntry(name);
                  entry.setTime(1170298861000L);
                  stream.putNextEntry(entry);
                  stream.write((byte[])this.entries.get(name));
                  stream.closeEntry();
               }
            }
            saved = true;
         } finally {
            TimeZone.setDefault(previousZone);
         }

         return saved;
      }
   }

   public final synchronized void addFiles(String[] paths) {
      for(String path : paths) {
         File source = new File(path);
         // entry name is the last path segment
         String name = path.replaceFirst("^.*?([^/\\\\]+)$", "$1");
         this.entries.put(name, FileUtils.readFile(source));
      }

   }
}
