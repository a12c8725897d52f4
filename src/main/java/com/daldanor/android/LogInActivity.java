/*
 * Lets a user sign in, or ask for a password reset, using the email typed in the form. Both button
 * handlers first check the email through getEmail. They then show the shared progress dialog from
 * Utils and make an asynchronous API call. Each callback hides that dialog before doing anything
 * else. A successful sign-in stores the access token in the application and replaces the whole
 * task with the library; any failure is logged and shown as a toast.
 */
package com.daldanor.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.daldanor.android.library.LibraryActivity;
import com.daldanor.android.network.DaldanorService;
import com.daldanor.android.network.json.ResetPasswordResponse;
import com.daldanor.android.network.json.TokenResponse;
import com.daldanor.android.network.json.UserJson;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Signs in with email and password and stores the token the API answers with. "Forgot password"
 * asks the server to reset the password of the email entered and shows its answer.
 */
public class LogInActivity extends Activity {

  /**
   * Both fields are looked up in onCreate, and the button handlers only read them after that.
   */
  private EditText emailEditText;
  private EditText passwordEditText;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_log_in);

    emailEditText = (EditText) findViewById(R.id.email);
    passwordEditText = (EditText) findViewById(R.id.password);

    findViewById(R.id.log_in_button).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        logIn();
      }
    });
    findViewById(R.id.forgot_password_button).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        resetPassword();
      }
    });
  }

  /**
   * Returns the trimmed email, or null after marking the field with an error when it is empty.
   */
  private String getEmail() {
    String email = emailEditText.getText().toString().trim();
    if (email.length() == 0) {
      emailEditText.setError(getString(R.string.enter_email));
      return null;
    }
    return email;
  }

  private void logIn() {
    String email = getEmail();
    // With no email, the error shown on the field is the only feedback: no dialog appears and no
    // request is made.
    if (email == null) return;

    Utils.showProgressDialog(this);
    // The literal "password" is the first argument of getToken. The password itself is sent as
    // typed, so it is not trimmed and may be empty.
    DaldanorService.DALDANOR.getToken("password", email, passwordEditText.getText().toString(), new Callback<TokenResponse>() {
      @Override
      public void success(TokenResponse tokenResponse, Response response) {
        // Each callback hides the dialog first, so the dialog goes away however the call ends.
        Utils.hideProgressDialog();
        // Storing the token is what makes Utils.isLoggedIn return true for the library started
        // next.
        DaldanorApplication.getInstance().setUserToken(tokenResponse.getAccessToken());
        // The library starts afresh, as a library left underneath would still show the sign-in
        // button and no logout item.
        Intent i = new Intent(LogInActivity.this, LibraryActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
      }

      @Override
      public void failure(RetrofitError error) {
        Utils.hideProgressDialog();
        Utils.log("LogInActivity: Failed to log in", error);
        // An HTTP error is the server refusing the email or password; any other is the network's.
        String message = error.getKind() == RetrofitError.Kind.HTTP ? getString(R.string.log_in_failed) : error.getMessage();
        Toast.makeText(LogInActivity.this, message, Toast.LENGTH_LONG).show();
      }
    });
  }

  private void resetPassword() {
    String email = getEmail();
    if (email == null) return;

    Utils.showProgressDialog(this);
    // The email is wrapped in a UserJson, which becomes the request body.
    DaldanorService.DALDANOR.resetPassword(new UserJson(email), new Callback<ResetPasswordResponse>() {
      @Override
      public void success(ResetPasswordResponse resetPasswordResponse, Response response) {
        Utils.hideProgressDialog();
        // The server's message is shown whatever the response's success flag says.
        Toast.makeText(LogInActivity.this, resetPasswordResponse.getMessage(), Toast.LENGTH_LONG).show();
      }

      @Override
      public void failure(RetrofitError error) {
        Utils.hideProgressDialog();
        Utils.log("LogInActivity: Failed to reset password", error);
        // Unlike a failed sign-in, every kind of error here shows Retrofit's own message.
        Toast.makeText(LogInActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
      }
    });
  }
}
