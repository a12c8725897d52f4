/*
 * Binds UpdatesListFragment's six view fields and its two handlers. Item clicks on the update list
 * go to onUpdateClick, and clicks on the files button go to showFiles. Every lookup is required,
 * so inject fails if the layout lacks any of these ids. Reset nulls the fields but leaves both
 * listeners on their views.
 */
package com.daldanor.android.product;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.daldanor.android.R;

public class UpdatesListFragment$$ViewInjector<T extends UpdatesListFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.update_list_view, "field 'listView' and method 'onUpdateClick'");
    // The same view is both stored as listView and given the item-click listener.
    target.listView = finder.castView(view, R.id.update_list_view, "field 'listView'");
    ((AdapterView<?>) view).setOnItemClickListener(
      new AdapterView.OnItemClickListener() {
        @Override public void onItemClick(
          AdapterView<?> p0,
          View p1,
          int p2,
          long p3
        ) {
          // The four listener arguments pass through in order: parent, row view, position and row
          // id.
          target.onUpdateClick(p0, p1, p2, p3);
        }
      });
    view = finder.findRequiredView(source, R.id.product_name_text_view, "field 'nameTextView'");
    target.nameTextView = finder.castView(view, R.id.product_name_text_view, "field 'nameTextView'");
    view = finder.findRequiredView(source, R.id.product_creator_text_view, "field 'creatorTextView'");
    target.creatorTextView = finder.castView(view, R.id.product_creator_text_view, "field 'creatorTextView'");
    view = finder.findRequiredView(source, R.id.product_image_view, "field 'coverImageView'");
    target.coverImageView = finder.castView(view, R.id.product_image_view, "field 'coverImageView'");
    view = finder.findRequiredView(source, R.id.updates_button, "field 'updatesButton'");
    target.updatesButton = finder.castView(view, R.id.updates_button, "field 'updatesButton'");
    view = finder.findRequiredView(source, R.id.files_updates_buttons_holder, "field 'filesUpdatesButtonsHolder'");
    target.filesUpdatesButtonsHolder = finder.castView(view, R.id.files_updates_buttons_holder, "field 'filesUpdatesButtonsHolder'");
    // files_button gets no field, only the click handler below.
    view = finder.findRequiredView(source, R.id.files_button, "method 'showFiles'");
    // Debounced, so taps that arrive before the previous tap has been handled are dropped, and
    // showFiles runs only once.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.showFiles();
        }
      });
  }

  /**
   * Only the six fields are cleared. The listeners stay attached to the views.
   */
  @Override public void reset(T target) {
    target.listView = null;
    target.nameTextView = null;
    target.creatorTextView = null;
    target.coverImageView = null;
    target.updatesButton = null;
    target.filesUpdatesButtonsHolder = null;
  }
}
