/*
 * Static helpers to hex-encode bytes, read a whole file or a byte range, compute MD5, copy or move
 * files and load the message bundle, plus instance methods that list paths under a directory. Most
 * failures are printed and reported as an empty array, null or false rather than thrown.
 */
package com.lorrelia.synchronizer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

public class FileUtils {

  /**
   * Used only by md5. The synchronized block makes concurrent md5 calls take turns with it.
   */
  private static byte[] buffer = new byte[16384]; // 16k

  public static String toHex(byte[] buffer) {
    char[] hexc = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
    StringBuffer stringBuffer = new StringBuffer(buffer.length << 1);
    for (int i = 0; i < buffer.length; i++) {
      // The mask stops negative bytes from sign-extending. For example, 0xA3 gives high nibble 10,
      // which is 'a', and low nibble 3, giving "a3".
      stringBuffer.append(hexc[(buffer[i] & 0xF0) >>> 4]);
      stringBuffer.append(hexc[buffer[i] & 0xF]);
    }
    return stringBuffer.toString();
  }

  /**
   * On a read error, returns the bytes read so far. A missing file gives an empty array.
   */
  public static byte[] readFile(File source) {
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    try (InputStream fin = new FileInputStream(source)) {
      byte[] btmp = new byte[1024];
      int r;
      while ((r = fin.read(btmp)) > 0) {
        bout.write(btmp, 0, r);
        bout.flush();
      }
    }catch (Exception e) {
      e.printStackTrace();
    }
    return bout.toByteArray();
  }

  public static byte[] readFileRange(File source, int pos, int len) {
    try (InputStream fin = new FileInputStream(source)) {
      DataInputStream din = new DataInputStream(fin);
      byte[] buf = new byte[len];
      int sunk = 0;
      // skip may move fewer bytes than asked, so it loops until pos bytes are passed.
      do {
        sunk += (int)din.skip(pos - sunk);
      } while (sunk < pos);
      // Throws, and so returns null, when fewer than len bytes remain after pos.
      din.readFully(buf);
      return buf;
    }catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  public static byte[] md5(File f) {
    try {
      MessageDigest digest = MessageDigest.getInstance("MD5");
      try (FileInputStream in = new FileInputStream(f)) {
        int r = 0;
        synchronized (buffer) {
          while ((r = in.read(buffer)) > 0) {
            digest.update(buffer, 0, r);
          }
        }
      }
      return digest.digest();
    }catch (Exception e) {
      e.printStackTrace();
    }
    // An empty digest marks failure, so callers comparing hex strings get "".
    return new byte[0];
  }

  public final String[] listAllPaths(File f) {
    return listPaths(f, null, 0, true);
  }

  /**
   * Paths come out depth first, each directory before its contents. clamp 1 leaves out files,
   * clamp 2 leaves out directories, and any other value keeps both.
   */
  public final String[] listPaths(File dir, FilenameFilter filter, int clamp, boolean recurse) {
    Vector v = new Vector();
    collectPaths(dir, filter, v, clamp, recurse);
    String[] ret = new String[v.size()];
    int n = -1;
    for (Iterator i = v.iterator(); i.hasNext(); ) {
      ret[++n] = (String)i.next();
    }
    return ret;
  }

  private void collectPaths(File dir, FilenameFilter filter, Vector v, int clamp, boolean recurse) {
    // The filter is also applied to directories, so a subdirectory whose name fails it is neither
    // listed nor entered.
    File[] sub = filter != null ? dir.listFiles(filter) : dir.listFiles();
    // an unreadable directory lists nothing
    if (sub == null) {
      return;
    }
    for (int i = 0; i < sub.length; ++i) {
      File f;
      if ((f = sub[i]).isFile()) {
        String path = null;
        try {
          path = f.getCanonicalPath();
        }catch (Exception ex) {}
        // An entry whose canonical path cannot be resolved is skipped.
        if (path != null && clamp != 1) {
          v.add(path);
        }
      }
      else if (f.isDirectory()) {
        String path = null;
        try {
          path = f.getCanonicalPath();
        }catch (Exception ex) {}
        // A canonical path already collected is not entered again. Directories are only collected
        // when clamp is not 2, so the check only takes effect then.
        if (path != null && !v.contains(path)) {
          if (clamp != 2) {
            v.add(path);
          }
          if (recurse) {
            collectPaths(new File(path), filter, v, clamp, recurse);
          }
        }
      }
    }
  }

  public static boolean copyFile(String fin, String fout) {
    try {
      return copyStream(new File(fin), new File(fout));
    }catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Returns false on any error. The target may already be partly written by then.
   */
  private static boolean copyStream(File fin0, File fout0) {
    try (InputStream fin = new FileInputStream(fin0);
        OutputStream fout = new FileOutputStream(fout0)) {
      byte[] btmp = new byte[1024];
      int r;
      while ((r = fin.read(btmp)) > 0) {
        fout.write(btmp, 0, r);
      }
      return true;
    }
    catch (Exception ex) {}
    return false;
  }

  public static boolean moveFile(File fin, File fout) {
    try {
       // Rename is tried first. If it fails, the file is copied and the source deleted, and true
       // is returned even when the delete fails.
       if (fin.renameTo(fout)) return true;
    }catch (Exception e) {
      e.printStackTrace();
    }
    if (copyStream(fin, fout)) {
      try {
        fin.delete();
      }catch (Exception e) {
        e.printStackTrace();
      }
      return true;
    }
    return false;
  }

  public static ResourceBundle getMessages() {
	  // Looked up on each call for the default locale.
	  return ResourceBundle.getBundle("com.lorrelia.synchronizer.MessagesBundle");
  }
}
