package com.daldanor.android;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.daldanor.android.models.File;

public class DownloadCompleteReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    // A broadcast without an id gives -1. Downloads that no File record claims are ignored.
    long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
    File f = File.findByDownloadId(id);
    if (f != null) {
      f.setDownloadId(null);
      f.setDownloaded(true);
      // EPUBs are unpacked before the save marks them ready.
      if (f.getMediaType() == File.MediaType.EPUB) {
        f.unZip();
      }
      f.save();
    }
  }
}
