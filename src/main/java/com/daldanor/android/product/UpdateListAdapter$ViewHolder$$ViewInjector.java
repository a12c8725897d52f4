/*
 * Binds UpdateListAdapter.ViewHolder.nameTv to the R.id.list_item_update_text view of a row. The
 * lookup is required, so inject fails when a row layout lacks that id, and reset clears the field.
 */
package com.daldanor.android.product;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.daldanor.android.R;

public class UpdateListAdapter$ViewHolder$$ViewInjector<T extends UpdateListAdapter.ViewHolder> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.list_item_update_text, "field 'nameTv'");
    target.nameTv = finder.castView(view, R.id.list_item_update_text, "field 'nameTv'");
  }

  @Override public void reset(T target) {
    target.nameTv = null;
  }
}
