package com.daldanor.android;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.daldanor.android.models.File;

public class DownloadCompleteReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    // A broadcast without an id gives -1. Downloads that no File record claims are ignored, and so
    // are failed ones: the file keeps its download id, and its row shows the download until it is
    // stopped.
    long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
    File f = File.findByDownloadId(id);
    Cursor c = ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).query(new DownloadManager.Query().setFilterById(id));
    if (f != null && c.moveToFirst() && c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
      f.setDownloadId(null);
      f.setDownloaded(true);
      // EPUBs are unpacked before the save marks them ready.
      if (f.getMediaType() == File.MediaType.EPUB) {
        f.unZip();
      }
      f.save();
    }
    c.close();
  }
}
