/*
 * Binds LibraryFragment's three views from a root view and wires its two handlers. inject looks up
 * each required id, stores the cast view in the target's field and attaches listeners that forward
 * to the fragment's methods. reset nulls the same three fields again.
 */
package com.daldanor.android.library;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.daldanor.android.R;

public class LibraryFragment$$ViewInjector<T extends com.daldanor.android.library.LibraryFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails when the id is missing, and the description string names the field
    // and method in that failure.
    view = finder.findRequiredView(source, R.id.add_product_button, "field 'addButton' and method 'launchLoginDialog'");
    target.addButton = finder.castView(view, R.id.add_product_button, "field 'addButton'");
    // DebouncingOnClickListener drops rapid repeat clicks, so one burst of taps calls
    // launchLoginDialog once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.launchLoginDialog();
      }
    });
    view = finder.findRequiredView(source, R.id.library_list_view, "field 'coverListView' and method 'launchProductActivity'");
    target.coverListView = finder.castView(view, R.id.library_list_view, "field 'coverListView'");
    ((AdapterView<?>) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override public void onItemClick(AdapterView<?> p0, View p1, int p2, long p3) {
        // The fragment only needs the adapter view and the position, so the row id is dropped.
        target.launchProductActivity(p0, p1, p2);
      }
    });
    view = finder.findRequiredView(source, R.id.empty_state, "field 'emptyView'");
    target.emptyView = view;
  }

  @Override public void reset(T target) {
    target.addButton = null;
    target.coverListView = null;
    target.emptyView = null;
  }
}
