/*
 * Builds a dialog fragment for one update. newInstance stores the update's external id in the
 * arguments. onCreateDialog looks the update up again by that id every time the dialog is created,
 * so the name and message shown come from the stored record at that moment.
 */
package com.daldanor.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.daldanor.android.models.GRUpdate;

/**
 * Shows an update's message as plain text under the update's name. Only the update's external id
 * goes into the arguments, so the dialog can be rebuilt after recreation.
 */
public class ViewMessageDialogFragment extends DialogFragment {

  public static ViewMessageDialogFragment newInstance(GRUpdate update) {
    ViewMessageDialogFragment fragment = new ViewMessageDialogFragment();
    Bundle arguments = new Bundle();
    arguments.putString(IntentExtraKey.EXTERNAL_ID, update.getExternalId());
    fragment.setArguments(arguments);
    return fragment;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // This lookup runs on every creation, including after rotation.
    GRUpdate update = GRUpdate.findByExternalId(getArguments().getString(IntentExtraKey.EXTERNAL_ID));
    // A button without a listener just dismisses the dialog.
    return new AlertDialog.Builder(getActivity())
            .setTitle(update.getName())
            .setMessage(update.getMessage())
            .setPositiveButton(android.R.string.ok, null)
            .create();
  }
}
