/*
 * Supplies rows for a list of search results. The public results list is the data source, and
 * callers change it directly. getView inflates the given layout only when no recycled row is
 * offered, looks up the page and snippet text views once and caches them in a ViewHolder tag. Each
 * row shows a one-based page label and the snippet, with its TextSnippet range highlighted by two
 * shared spans built from ThemeColors.
 */
package com.pspdfkit.framework.text;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pspdfkit.R;

import java.util.ArrayList;
import java.util.List;

public final class SearchResultAdapter extends BaseAdapter {

    /**
     * A custom layout may lack either view, so both are nullable and every use is guarded.
     */
    static final class ViewHolder {
        @Nullable
        public final TextView snippetView;
        @Nullable
        public final TextView pageView;

        /**
         * Text colors are applied once, when the row is first inflated; recycled rows keep them.
         */
        private ViewHolder(@Nullable TextView pageView, @Nullable TextView snippetView, ThemeColors colors) {
            this.snippetView = snippetView;
            this.pageView = pageView;
            if (this.snippetView != null) {
                this.snippetView.setTextColor(colors.snippetTextColor);
            }
            if (this.pageView != null) {
                this.pageView.setTextColor(colors.pageTextColor);
            }
        }
    }

    /**
     * 配色支持，包括项目背景、页码文本颜色、摘要文本颜色、高亮背景、高亮文本颜色
     */
    public static final class ThemeColors {
        public int itemBackground;
        public int pageTextColor;
        public int snippetTextColor;
        public int highlightBackground;
        public int highlightTextColor;
    }

    private final View view;
    private final LayoutInflater inflater;
    public final List<SearchResult> results = new ArrayList<>();
    private final int layoutRes;
    /**
     * Created once from the theme colors and reused for every row.
     */
    public final BackgroundColorSpan backgroundSpan;
    public final ForegroundColorSpan foregroundSpan;
    /**
     * Kept for styling newly inflated rows; the spans copied the highlight colors at construction,
     * so later changes to this object do not reach them.
     */
    private ThemeColors colors;

    public SearchResultAdapter(View view, ThemeColors colors, @LayoutRes int layoutRes) {
        this.view = view;
        inflater = (LayoutInflater) this.view.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        backgroundSpan = new BackgroundColorSpan(colors.highlightBackground);
        foregroundSpan = new ForegroundColorSpan(colors.highlightTextColor);
        this.colors = colors;
        this.layoutRes = layoutRes;
    }

    @Override
    public int getCount() {
        return results.size();
    }

    @Override
    public Object getItem(int position) {
        return results.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is derived from SearchResult.hashCode, so equal results get the same id.
        return results.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only freshly inflated rows get a background and holder; a recycled convertView is
        // expected to carry the ViewHolder tag set here.
        if (convertView == null) {
            convertView = inflater.inflate(layoutRes, parent, false);
            convertView.setBackgroundColor(colors.itemBackground);
            convertView.setTag(new ViewHolder(
                            (TextView) convertView.findViewById(R.id.pspdf__search_item_page),
                            (TextView) convertView.findViewById(R.id.pspdf__search_item_snippet),
                            colors
                    )
            );
        }
        ViewHolder holder = (ViewHolder) convertView.getTag();
        SearchResult result = results.get(position);
        if (holder.pageView != null) {
            // pageNumber is zero-based, so page index 0 is shown as page 1.
            holder.pageView.setText(view.getResources().getString(R.string.pspdf__search_results_page, result.pageNumber + 1));
        }
        if (holder.snippetView != null) {
            SpannableString snippet = new SpannableString(result.textSnippet.text);
            // For a snippet such as "…foo bar…" with start 1 and end 4, both spans cover "foo";
            // the empty snippet ("", 0, 0) gives zero-length spans.
            snippet.setSpan(backgroundSpan, result.textSnippet.start, result.textSnippet.end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            snippet.setSpan(foregroundSpan, result.textSnippet.start, result.textSnippet.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.snippetView.setText(snippet);
        }
        return convertView;
    }
}
