/*
 * Looks up the file record by the id extra. If the file has a local copy, its URI goes into the
 * intent along with a configuration built from the licence key, before the PDF activity's own
 * onCreate reads them. If not, a toast is shown and the activity finishes.
 */
package com.daldanor.android;

import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.daldanor.android.models.File;
import com.pspdfkit.configuration.activity.PSPDFActivityConfiguration;
import com.pspdfkit.ui.PSPDFActivity;
import com.pspdfkit.ui.PSPDFActivityImpl;

import java.util.ArrayList;

/**
 * Shows a downloaded PDF, named by its external id in the "id" extra, in the PDF library's
 * activity. The library reads the document and its configuration from this activity's intent, so
 * both are put there before super.onCreate.
 */
public class PDFViewerActivity extends PSPDFActivity {
  /**
   * The PDF library's licence key. A placeholder: no key is part of the sources, and the library
   * refuses to show documents without a valid one.
   */
  private static final String PDF_LICENSE_KEY = "YOUR_PDF_LICENSE_KEY";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    File file = File.findByExternalId(getIntent().getStringExtra(IntentExtraKey.ID));

    ArrayList<Uri> documentUris = new ArrayList<Uri>();
    // A missing record and a record not yet downloaded are handled the same way.
    if (file != null && file.isDownloaded()) {
      documentUris.add(file.getUri());
    } else {
      // A PDF with a streaming URL counts as streamable, but only a local copy can be shown.
      Toast.makeText(this, "This file has not been downloaded yet.", Toast.LENGTH_LONG).show();
      finish();
    }
    // The extras are set even when the activity is finishing, with an empty list, so
    // super.onCreate still runs as Android requires of every onCreate.
    getIntent().putParcelableArrayListExtra(PSPDFActivityImpl.PARAM_DOCUMENT_PATHS, documentUris);
    getIntent().putExtra(PSPDFActivityImpl.PARAM_CONFIGURATION,
            new PSPDFActivityConfiguration.Builder(this, PDF_LICENSE_KEY).build());

    super.onCreate(savedInstanceState);
  }
}
