package com.daldanor.android;

import android.os.AsyncTask;

import com.daldanor.android.models.File;
import com.daldanor.android.product.FileListFragment;

/**
 * Removes a file's local copy in the background, then deletes or saves its record. The fragment is
 * refreshed on the UI thread afterwards.
 */
public class DeleteFileTask extends AsyncTask<File, String, Void> {

  private FileListFragment fragment;
  private boolean deleteFromDb;
  private final String filePath;

  public DeleteFileTask(FileListFragment fragment, boolean deleteFromDb, String filePath) {
    this.fragment = fragment;
    this.deleteFromDb = deleteFromDb;
    this.filePath = filePath;
  }

  @Override
  protected Void doInBackground(File... params) {
    if (params.length == 0) {
      // Do nothing
    } else {
      File f = params[0];
      // The handed path is checked, not the file's own: a caller may have deleted the container the file resolves through.
      if (filePath != null && new java.io.File(filePath).exists()) {
        recursiveDelete(new java.io.File(this.filePath));
        // The flags are cleared before the save so the record matches the disk.
        f.setDownloaded(false);
        f.setDownloadId(null);
      }
      if (deleteFromDb) {
        f.delete();
      } else {
        f.save();
      }
    }
    return null;
  }

  private void recursiveDelete(java.io.File fileOrDirectory) {
    // Children go first because a directory must be empty before java.io.File.delete removes it.
    if (fileOrDirectory.isDirectory()) {
      for (java.io.File child : fileOrDirectory.listFiles()) {
        recursiveDelete(child);
      }
    }

    fileOrDirectory.delete();
  }

  @Override
  protected void onPostExecute(Void param) {
    if (fragment != null) {
      fragment.refreshAdapter();
    }
  }
}
