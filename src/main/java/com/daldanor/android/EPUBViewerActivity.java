package com.daldanor.android;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.daldanor.android.models.File;

public class EPUBViewerActivity extends Activity {

  private File file;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_epub_viewer);

    String id = getIntent().getStringExtra(IntentExtraKey.ID);
    file = File.findByExternalId(id);
    Crashlytics.log("EPUBViewerActivity: Viewing " + file);

    EPUBView epubView = (EPUBView) findViewById(R.id.webview);
    // When there is no such file or the book cannot be opened, leave at once.
    if (file == null || !epubView.setFile(file)) {
      goBack();
    } else {
      FlurryAgent.logEvent("Product_File_Action_Reading_EPUB", file.getFlurryParams());

      ActionBar actionBar = getActionBar();
      if (actionBar != null) {
        actionBar.setDisplayHomeAsUpEnabled(true);
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;
    switch (item.getItemId()) {
      // Respond to the action bar's Up/Home button
      case android.R.id.home:
        goBack();
        handled = true;
        break;
      default:
        handled = super.onOptionsItemSelected(item);
        break;
    }
    return handled;
  }

  /**
   * Up goes to the ProductActivity for this file's owner, with the extras that screen reads.
   * Without a file there is no owner, and the viewer only closes.
   */
  private void goBack() {
    if (file == null) {
      finish();
    } else {
      navigateUpTo(file.getOwnerLaunchIntent(this));
    }
  }

}
