/*
 * Accepts a file name when its final extension, ignoring case, is one of the listed ones. For
 * example, "Photo.JPG" gives "jpg", which matches.
 */
package com.lorrelia.synchronizer;

import java.io.File;
import java.io.FilenameFilter;

final class FileFilter
implements FilenameFilter {

  public final boolean accept(File dir, String name) {
    // A name with no dot is left whole by the replacement and matched as it is.
    if (name.replaceFirst("^.*?\\.(\\w+)$", "$1").toLowerCase()
        .matches("(?:jpe?g|gif|png|txt|mesh|vert|frag)")) {
      return true;
    }
    return false;
  }
}
