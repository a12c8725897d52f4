package com.daldanor.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Implementations accept deeplink hosts and build the Intent for a link's data.
 */
public interface DeeplinkDataHandler {
  boolean isAcceptableDeeplinkHost(String host);
  Intent getIntentForDeeplinkData(Activity activity, Uri data);
}
