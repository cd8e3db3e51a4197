/*
 * Resolves files and directories under the app's private files directory, which init must set
 * before any other call. Until then baseDir is null, so paths resolve relative to the working
 * directory.
 */
package com.weltazo.wflibrary.support;

import android.content.Context;

import java.io.File;

public class FileStorage {

  private static final String TAG = FileStorage.class.getSimpleName();

  private static File baseDir = null;

  public static void init(Context context) {
    baseDir = context.getFilesDir();
  }

  public static File getBaseDir() {
    return baseDir;
  }

  public static File getFileInDir(String dir, String filename) {
    File dirFile = new File(baseDir, dir);

    // Creates the directory on demand when it is missing.
    if (dirFile.exists() || dirFile.mkdirs()) {
      return new File(dirFile, filename);
    } else {
      // Without a usable directory the file is resolved without a parent
      return new File((File) null, filename);
    }
  }

  /**
   * Returns false when the directory does not exist, otherwise the result of the recursive delete.
   */
  public static boolean deleteDir(String directoryName) {
    File directory = new File(baseDir, directoryName);
    boolean success;

    if (directory.exists()) {
      success = deleteRecursively(directory);
    } else {
      success = false;
    }

    return success;
  }

  /**
   * Deletes children depth-first and then the path itself. A file that fails to delete stops the
   * walk with false. A failed subdirectory delete is ignored and only surfaces when this
   * directory's own delete fails.
   */
  private static boolean deleteRecursively(File fileOrDirectory) {
    boolean success = false;

    if (fileOrDirectory.exists()) {
      for (File child : fileOrDirectory.listFiles()) {
        if (child.isDirectory()) {
          deleteRecursively(child);
        } else if (!child.delete()) {
          return success;
        }
      }
    }

    success = fileOrDirectory.delete();
    return success;
  }
}
