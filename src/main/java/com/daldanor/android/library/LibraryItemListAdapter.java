/*
 * Backs the library ListView with LibraryItem rows that show a name, a creator and a cover. It
 * keeps two lists: the caller's list, which getView reads, and ArrayAdapter's own copy, which
 * decides the row count. setLibraryItems and add keep both lists holding the same items in the
 * same order. Rows are recycled, with a ViewHolder kept in a keyed view tag.
 */
package com.daldanor.android.library;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.crashlytics.android.Crashlytics;
import com.daldanor.android.R;
import com.daldanor.android.Utils;
import com.daldanor.android.models.LibraryItem;

import java.util.ArrayList;
import java.util.List;

public class LibraryItemListAdapter extends ArrayAdapter<LibraryItem> {

    private List<LibraryItem> libraryItems;
    /**
     * Layout id that is inflated for each new row.
     */
    private int resource;

    public List<LibraryItem> getLibraryItems() {
        return libraryItems;
    }

    public LibraryItemListAdapter(Context context, int resource, List<LibraryItem> libraryItems) {
        // A copy goes to super, so the adapter and libraryItems never share one list.
        super(context, resource, new ArrayList<>(libraryItems));
        this.resource = resource;
        // The caller's list is stored as is, so add below also appends to the fragment's list.
        this.libraryItems = libraryItems;
    }

    /**
     * Afterwards libraryItems is the new list, while ArrayAdapter keeps its own list, refilled
     * with the same items in the same order.
     */
    public void setLibraryItems(List<LibraryItem> libraryItems) {
        this.libraryItems = libraryItems;
        // clear and addAll on ArrayAdapter notify the list view, so the rows redraw with the new
        // items.
        this.clear();
        this.addAll(libraryItems);
    }

    @Override
    public void add(LibraryItem libraryItem) {
        // Both lists get the item, so every position up to the row count can be found in
        // libraryItems.
        this.libraryItems.add(libraryItem);
        super.add(libraryItem);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LibraryItem libraryItem = libraryItems.get(position);
        ViewHolder holder;
        // A row is inflated only when there is none to recycle. Its holder is stored under a key
        // tag, so a recycled row skips the view lookups.
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(resource, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(R.string.view_holder, holder);
        } else {
            holder = (ViewHolder) convertView.getTag(R.string.view_holder);
        }

        // The item is tagged on every bind, so a recycled row always carries the item it now
        // shows.
        convertView.setTag(R.string.data, libraryItem);
        Crashlytics.log("Library Fragment: Displaying " +libraryItem);

        // A null item leaves a recycled row showing its earlier text and image.
        if(libraryItem != null) {
            holder.nameTV.setText(libraryItem.getName());
            holder.creatorTV.setText(libraryItem.getCreatorName());
            Utils.loadCoverImage(libraryItem.getPreviewUrl(), holder.iv);
        }

        return convertView;
    }

    public static class ViewHolder {
        @InjectView(R.id.product_name_text_view) TextView nameTV;
        @InjectView(R.id.product_creator_text_view) TextView creatorTV;
        @InjectView(R.id.product_image_view) ImageView iv;

        public ViewHolder(View view) {
            ButterKnife.inject(this, view);
        }
    }
}
