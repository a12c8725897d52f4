/*
 * Wires FileListFragment to its layout: inject resolves each view by id under source, stores it in
 * the fragment's field and attaches the fragment's handlers. Item clicks on the file list go to
 * fileClicked, and taps on the message, files and updates buttons go to viewMessageClicked,
 * showFiles and showUpdates. reset nulls the fourteen view fields so the fragment no longer holds
 * them.
 */
package com.daldanor.android.product;

import android.view.View;
import android.widget.AdapterView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.daldanor.android.R;

public class FileListFragment$$ViewInjector<T extends FileListFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws, naming the field in its message, when an id is absent, so every one
    // of these views must exist under source.
    view = finder.findRequiredView(source, R.id.offline_switch, "field 'availableOfflineSwitch'");
    target.availableOfflineSwitch = finder.castView(view, R.id.offline_switch, "field 'availableOfflineSwitch'");
    // The list is found once and serves both the listView field and the fileClicked handler.
    view = finder.findRequiredView(source, R.id.file_list_view, "field 'listView' and method 'fileClicked'");
    // castView converts the found View to the field's declared type, ListView here, and throws
    // with the description if the view has another type.
    target.listView = finder.castView(view, R.id.file_list_view, "field 'listView'");
    ((AdapterView<?>) view).setOnItemClickListener(
      new AdapterView.OnItemClickListener() {
        // The four arguments are forwarded unchanged; p2 counts header rows, so the first file
        // below a single header arrives as position 1.
        @Override public void onItemClick(
          AdapterView<?> p0,
          View p1,
          int p2,
          long p3
        ) {
          // p0 is the list itself, so the handler can reach the header-wrapping adapter the list
          // hands out.
          target.fileClicked(
            p0,
            p1,
            p2,
            p3
          );
        }
      });
    view = finder.findRequiredView(source, R.id.product_name_text_view, "field 'nameTextView'");
    target.nameTextView = finder.castView(view, R.id.product_name_text_view, "field 'nameTextView'");
    view = finder.findRequiredView(source, R.id.product_creator_text_view, "field 'creatorTextView'");
    target.creatorTextView = finder.castView(view, R.id.product_creator_text_view, "field 'creatorTextView'");
    view = finder.findRequiredView(source, R.id.available_offline_label, "field 'offlineTextView'");
    target.offlineTextView = finder.castView(view, R.id.available_offline_label, "field 'offlineTextView'");
    view = finder.findRequiredView(source, R.id.update_title, "field 'updateTitleTextView'");
    target.updateTitleTextView = finder.castView(view, R.id.update_title, "field 'updateTitleTextView'");
    view = finder.findRequiredView(source, R.id.update_date, "field 'updateDateTextView'");
    target.updateDateTextView = finder.castView(view, R.id.update_date, "field 'updateDateTextView'");
    view = finder.findRequiredView(source, R.id.product_image_view, "field 'coverImageView'");
    target.coverImageView = finder.castView(view, R.id.product_image_view, "field 'coverImageView'");
    view = finder.findRequiredView(source, R.id.view_message_button, "field 'viewMessageButton' and method 'viewMessageClicked'");
    target.viewMessageButton = finder.castView(view, R.id.view_message_button, "field 'viewMessageButton'");
    // DebouncingOnClickListener drops taps that arrive before it has re-enabled itself after the
    // previous one, and only then calls doClick.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.viewMessageClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.available_offline_holder, "field 'availableOfflineHolder'");
    // Kept as a plain View, so no cast is needed.
    target.availableOfflineHolder = view;
    view = finder.findRequiredView(source, R.id.files_updates_buttons_holder, "field 'filesUpdatesButtonsHolder'");
    target.filesUpdatesButtonsHolder = finder.castView(view, R.id.files_updates_buttons_holder, "field 'filesUpdatesButtonsHolder'");
    view = finder.findRequiredView(source, R.id.files_button, "field 'filesButton' and method 'showFiles'");
    target.filesButton = finder.castView(view, R.id.files_button, "field 'filesButton'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.showFiles();
        }
      });
    view = finder.findRequiredView(source, R.id.updates_button, "field 'updatesButton' and method 'showUpdates'");
    target.updatesButton = finder.castView(view, R.id.updates_button, "field 'updatesButton'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.showUpdates();
        }
      });
    // Resolved last; like every view above, its absence makes inject throw.
    view = finder.findRequiredView(source, R.id.no_files_text, "field 'noFilesTextView'");
    target.noFilesTextView = finder.castView(view, R.id.no_files_text, "field 'noFilesTextView'");
  }

  /**
   * Listeners attached in inject stay on the views; only the fragment's references are cleared.
   */
  @Override public void reset(T target) {
    target.availableOfflineSwitch = null;
    target.listView = null;
    target.nameTextView = null;
    target.creatorTextView = null;
    target.offlineTextView = null;
    target.updateTitleTextView = null;
    target.updateDateTextView = null;
    target.coverImageView = null;
    target.viewMessageButton = null;
    target.availableOfflineHolder = null;
    target.filesUpdatesButtonsHolder = null;
    target.filesButton = null;
    target.updatesButton = null;
    target.noFilesTextView = null;
  }
}
