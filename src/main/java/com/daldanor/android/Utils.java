/*
 * Collects app-wide helpers: debug logging, sign-in state held as the application's token, cover
 * image loading, display metrics, one shared progress dialog, time and date formatting, and
 * reading text from files and assets. The progress dialog is static state shared by every screen.
 * Callers pair showProgressDialog with hideProgressDialog, usually hiding it in each network
 * callback.
 */
package com.daldanor.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import com.google.common.base.Charsets;
import com.google.common.base.Joiner;
import com.google.common.io.CharStreams;
import com.google.common.io.Files;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

/**
 * Static helpers shared by the screens. None takes a Context except showProgressDialog; the others
 * reach the app through DaldanorApplication.getInstance().
 */
public class Utils {
  /**
   * The tag on every line written by log.
   */
  private static final String TAG = "Daldanor";

  /**
   * The one progress dialog on screen, or null. hideProgressDialog takes no argument, so only one
   * is held at a time.
   */
  private static ProgressDialog progressDialog;

  /**
   * Logs all parts joined by spaces, a null part as "null". A Throwable among them also logs its
   * stack trace. Safe from any thread.
   */
  public static void log(Object... parts) {
    // When several parts are Throwables, only the last one is passed as the stack trace, though
    // all of them still appear in the joined message text.
    Throwable throwable = null;
    for (Object part : parts) {
      if (part instanceof Throwable) {
        throwable = (Throwable) part;
      }
    }
    // Each part is written with its toString, so log("a", 3, null) gives "a 3 null".
    Log.d(TAG, Joiner.on(' ').useForNull("null").join(parts), throwable);
  }

  /**
   * Signed in when a token is stored; getUserToken returns "" when there is none.
   */
  public static boolean isLoggedIn() {
    return DaldanorApplication.getInstance().getUserToken().length() > 0;
  }

  /**
   * Clears the stored token. The preferences change in memory at once, so isLoggedIn is false as
   * soon as this returns.
   */
  public static void logOut() {
    DaldanorApplication.getInstance().setUserToken("");
  }

  /**
   * A null, empty or blank URL clears the view. A later call for the same view replaces a pending
   * load, as recycled list rows need.
   */
  public static void loadCoverImage(String url, ImageView target) {
    // Blank means whitespace only. A URL that is not blank is passed on as it is, without
    // trimming.
    String path = url == null || url.trim().length() == 0 ? null : url;
    Picasso.with(target.getContext()).load(path).into(target);
  }

  public static int getScreenWidth() {
    // In pixels, taken from the application's resources rather than from any activity.
    return DaldanorApplication.getInstance().getResources().getDisplayMetrics().widthPixels;
  }

  /**
   * Rounded to the nearest pixel: 100 dp at density 3 gives 300 px.
   */
  public static int dpToPx(int dp) {
    // Math.round of a float gives an int: 15 dp at density 1.5 is 22.5, which rounds to 23.
    return Math.round(dp * DaldanorApplication.getInstance().getResources().getDisplayMetrics().density);
  }

  /**
   * Shows an indeterminate progress dialog over the activity. While one is already showing over
   * the same activity, nothing more is shown; one left over from another activity is replaced.
   */
  public static void showProgressDialog(Activity activity) {
    // A dialog the user cancelled is no longer showing, so this check fails and a new dialog is
    // created.
    if (progressDialog != null && progressDialog.isShowing() && progressDialog.getOwnerActivity() == activity) {
      return;
    }
    hideProgressDialog();
    // The fourth argument makes the dialog indeterminate and the fifth lets Back cancel it. A
    // cancelled dialog stays in the field until hideProgressDialog clears it.
    progressDialog = ProgressDialog.show(activity, null, null, true, true);
    // The owner set here is what the check above compares with the calling activity.
    progressDialog.setOwnerActivity(activity);
  }

  /**
   * Dismisses the dialog if there is one. A dialog whose activity is already gone is just dropped.
   */
  public static void hideProgressDialog() {
    if (progressDialog != null) {
      try {
        progressDialog.dismiss();
      } catch (IllegalArgumentException e) {
        // The window was already removed with its activity.
      }
      // The field is cleared even when dismiss threw, so a dead dialog is never reused.
      progressDialog = null;
    }
  }

  /**
   * Media time as m:ss, or h:mm:ss from one hour: 125000 gives "2:05", 3725000 gives "1:02:05".
   */
  public static String millisecondsToDisplayTime(int milliseconds) {
    // Integer division drops the leftover milliseconds, so 59999 gives "0:59".
    int seconds = milliseconds / 1000;
    int hours = seconds / 3600;
    if (hours > 0) {
      // Locale.US keeps the digits ASCII whatever the device language is.
      return String.format(Locale.US, "%d:%02d:%02d", hours, (seconds / 60) % 60, seconds % 60);
    }
    return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
  }

  /**
   * Reads the file a file:// URI names as UTF-8 text. Escapes in the URI are decoded first. Returns
   * "" when it cannot be read.
   */
  public static String textFromUri(String uri) {
    try {
      return Files.asCharSource(new java.io.File(Uri.parse(uri).getPath()), Charsets.UTF_8).read();
    } catch (IOException e) {
      log("Reading", uri, e);
      return "";
    }
  }

  /**
   * Reads an asset, e.g. "epub_viewer/style.css", as UTF-8 text. Returns "" when it cannot be read.
   */
  public static String textFromAssetFile(String path) {
    try {
      InputStream is = DaldanorApplication.getInstance().getAssets().open(path);
      try {
        return CharStreams.toString(new InputStreamReader(is, Charsets.UTF_8));
      } finally {
        // The stream is closed even when reading fails, and an error while closing is caught by
        // the outer handler.
        is.close();
      }
    } catch (IOException e) {
      log("Reading asset", path, e);
      return "";
    }
  }

  /**
   * English ordinal of a day of the month: 1st, 2nd, 3rd, 4th ... 11th, 12th, 13th ... 21st, 22nd,
   * 23rd ... 31st.
   */
  public static String getDayOfMonthWithSuffix(int day) {
    // The teens are checked first because 11, 12 and 13 end in 1, 2 and 3 but still take "th".
    if (day >= 11 && day <= 13) {
      return day + "th";
    }
    // Outside the teens only the last digit counts: 22 % 10 is 2, which gives "22nd".
    switch (day % 10) {
      case 1:
        return day + "st";
      case 2:
        return day + "nd";
      case 3:
        return day + "rd";
      default:
        return day + "th";
    }
  }

  /**
   * Logs each extra as key=value. An intent without extras logs nothing.
   */
  public static void logAllExtras(Intent intent) {
    Bundle extras = intent.getExtras();
    if (extras != null) {
      for (String key : extras.keySet()) {
        // Each extra goes on its own log line.
        log(key + "=" + extras.get(key));
      }
    }
  }
}
