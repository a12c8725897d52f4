/*
 * Shows the onboarding layout with one button. The button opens the library and finishes this
 * screen, so pressing Back in the library does not come back here.
 */
package com.daldanor.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.daldanor.android.library.LibraryActivity;

/**
 * Shown once, on first launch. LibraryActivity marks onboarding done when it starts this, so the
 * button only leads back to the library, which then routes to login if needed.
 */
public class OnBoardingActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_on_boarding);

    findViewById(R.id.get_started_button).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        startActivity(new Intent(OnBoardingActivity.this, LibraryActivity.class));
        finish();
      }
    });
  }
}
