/*
 * Binds a list row's name, creator and cover-image views into a ViewHolder. inject fails through
 * findRequiredView if the row layout lacks any of the three ids, and reset nulls the same fields.
 */
package com.daldanor.android.library;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.daldanor.android.R;

public class LibraryItemListAdapter$ViewHolder$$ViewInjector<T extends com.daldanor.android.library.LibraryItemListAdapter.ViewHolder> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.product_name_text_view, "field 'nameTV'");
    target.nameTV = finder.castView(view, R.id.product_name_text_view, "field 'nameTV'");
    view = finder.findRequiredView(source, R.id.product_creator_text_view, "field 'creatorTV'");
    target.creatorTV = finder.castView(view, R.id.product_creator_text_view, "field 'creatorTV'");
    view = finder.findRequiredView(source, R.id.product_image_view, "field 'iv'");
    // castView fails if the view at this id cannot be cast to the ImageView type of the iv field.
    target.iv = finder.castView(view, R.id.product_image_view, "field 'iv'");
  }

  @Override public void reset(T target) {
    target.nameTV = null;
    target.creatorTV = null;
    target.iv = null;
  }
}
