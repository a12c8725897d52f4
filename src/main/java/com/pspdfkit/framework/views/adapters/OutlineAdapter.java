/*
 * Flattens a tree of outline elements into a list adapter with one row per element, in depth-first
 * order with parents before their children. An element whose title is null or empty is dropped
 * together with its whole subtree. Each row indents its title by depth and shows a one-based page
 * number when the element's action is a go-to action. defaultTextColor is applied to elements
 * whose color is opaque black, so it should be set before rows are bound, because its default of 0
 * is transparent.
 */
package com.pspdfkit.framework.views.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pspdfkit.R;
import com.pspdfkit.annotations.actions.Action;
import com.pspdfkit.annotations.actions.ActionType;
import com.pspdfkit.annotations.actions.GoToAction;
import com.pspdfkit.document.OutlineElement;
import com.pspdfkit.framework.utilities.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link android.widget.Adapter} for simple table of contents.
 */
public final class OutlineAdapter extends BaseAdapter {

    //region Types.

    static final class ViewHolder {
        /**
         * Holds the row's views so a recycled row skips findViewById.
         */
        public final TextView titleView, pageView;

        public ViewHolder(View rootView) {
            titleView = (TextView)rootView.findViewById(R.id.pspdf__outline_text);
            pageView = (TextView)rootView.findViewById(R.id.pspdf__outline_page_number);
        }
    }

    /**
     * index is the element's position among its siblings, and depth is its nesting level, with 0
     * for top-level elements.
     */
    static final class OutlineItem implements Comparable {
        public final OutlineElement element;
        public final int index;
        public final int depth;

        private OutlineItem(OutlineElement element, int index, int depth) {
            this.element = element;
            this.index = index;
            this.depth = depth;
        }

        @Override
        public final int compareTo(@NonNull final Object another) {
            OutlineItem otherItem = (OutlineItem)another;
            // Orders by depth first, then by sibling index: depth 1 index 3 against depth 2 index
            // 0 gives 1 - 2 = -1, so the shallower item comes first.
            if (depth == otherItem.depth) { return index - otherItem.index; }
            return depth - otherItem.depth;
        }
    }

    //endregion

    private final LayoutInflater inflater;
    private final int indentWidth;
    private final ArrayList<OutlineItem> items;
    public int defaultTextColor;

    public OutlineAdapter(Context context, List<OutlineElement> elements) {
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A 16 dp indent per level, so depth 2 gets 32 dp of left padding.
        indentWidth = ViewUtils.dpToPx(context, 16);

        items = new ArrayList<OutlineItem>();
        for (int index = 0; index < elements.size(); ++index) {
            addItems(items, elements.get(index), index, 0);
        }
    }

    private static void addItems(List<OutlineItem> items, OutlineElement element, int index, int depth) {
        String title = element.getTitle();
        // Returning here also skips all children of an untitled element, because the recursion
        // below is never reached.
        if (title == null || title.length() == 0) { return; }
        items.add(new OutlineItem(element, index, depth));
        for (int childIndex = 0; childIndex < element.getChildren().size(); ++childIndex) {
            OutlineElement childElement = element.getChildren().get(childIndex);
            addItems(items, childElement, childIndex, depth + 1);
        }
    }

    //region android.widget.Adapter.

    @Override
    public final int getCount() {
        return items.size();
    }

    @Override
    public final Object getItem(int position) {
        return getElement(position);
    }

    @Override
    public final long getItemId(int position) {
        // The id comes from the item object's hash.
        return items.get(position).hashCode();
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View rootView = convertView;
        ViewHolder viewHolder;
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.pspdf__outline_item, parent, false);
            viewHolder = new ViewHolder(rootView);
            rootView.setTag(viewHolder);
        } else {
            // A recycled row already carries the holder set when it was first inflated.
            viewHolder = (ViewHolder)rootView.getTag();
        }

        final OutlineItem item = items.get(position);

        viewHolder.titleView.setText(item.element.getTitle());
        // Depth 0 gets no padding.
        viewHolder.titleView.setPadding(indentWidth * item.depth, 0, 0, 0);
        // Opaque black means the element has no own color, so the default text color is used.
        int color = item.element.getColor() == Color.BLACK ? defaultTextColor : item.element.getColor();
        viewHolder.titleView.setTextColor(color);
        // getStyle is passed as a Typeface style, such as bold or italic.
        viewHolder.titleView.setTypeface(null, item.element.getStyle());

        Action action = item.element.getAction();
        if (action != null && action.getType() == ActionType.GOTO) {
            viewHolder.pageView.setVisibility(View.VISIBLE);
            // Pages are stored zero-based and shown one-based, so page 0 reads "1".
            viewHolder.pageView.setText(String.valueOf(( (GoToAction)action ).getPage()+1));
            // The page number uses the same color as the title.
            color = item.element.getColor() == Color.BLACK ? defaultTextColor : item.element.getColor();
            viewHolder.pageView.setTextColor(color);
        } else {
            // Must be reset because a recycled row may still show a page number from an earlier
            // element.
            viewHolder.pageView.setVisibility(View.GONE);
        }

        return rootView;
    }

    //endregion

    public final OutlineElement getElement(int position) {
        // Also the result of getItem, so callers get the outline element rather than the internal
        // item.
        return items.get(position).element;
    }
}
