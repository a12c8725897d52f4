/*
 * Binds the four row views of a file list item into a FileListAdapter.ViewHolder: inject looks up
 * each id under source and stores it in the matching holder field, casting the name text and type
 * icon to their narrower field types, and reset clears all four.
 */
package com.daldanor.android.product;

import android.view.View;

import butterknife.ButterKnife;

import com.daldanor.android.R;

public class FileListAdapter$ViewHolder$$ViewInjector<T extends FileListAdapter.ViewHolder> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.list_item_file_text, "field 'nameTv'");
    target.nameTv = finder.castView(view, R.id.list_item_file_text, "field 'nameTv'");
    view = finder.findRequiredView(source, R.id.file_type_indicator_image, "field 'typeIndicator'");
    target.typeIndicator = finder.castView(view, R.id.file_type_indicator_image, "field 'typeIndicator'");
    view = finder.findRequiredView(source, R.id.file_downloaded_indicator, "field 'downloadIndicator'");
    target.downloadIndicator = view;
    view = finder.findRequiredView(source, R.id.loading_wheel, "field 'loadingWheel'");
    target.loadingWheel = view;
  }

  /**
   * Only the holder's references are dropped; the views themselves are left as they are.
   */
  @Override public void reset(T target) {
    target.nameTv = null;
    target.typeIndicator = null;
    target.downloadIndicator = null;
    target.loadingWheel = null;
  }
}
