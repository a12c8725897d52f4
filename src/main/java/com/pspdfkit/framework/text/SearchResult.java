/*
 * Holds one text-search match: its page index, its offset in the page text, the page-space
 * rectangles covering it, and a snippet with the range to highlight. The constructor pads each
 * page rectangle and allocates a parallel list of view-space rectangles. updateDisplay must run
 * before drawing, because it maps every page rectangle through the view matrices into those view
 * rectangles. draw fills them with multiply blending, or repeats the last animated frame once a
 * highlighted result's drawAnimated call has reached progress 1. compareTo orders results by page,
 * then by text offset.
 */
package com.pspdfkit.framework.text;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.support.annotation.NonNull;

import com.pspdfkit.framework.model.PageDrawable;
import com.pspdfkit.framework.utilities.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 文本搜索，封装文本搜索结果数据。
 */
public final class SearchResult implements PageDrawable, Comparable {
    /**
     * Shared by all instances; multiply blending darkens the page content under the highlight
     * instead of painting over it.
     */
    private static final Xfermode multiplyMode = new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY);

    /**
     * The adapter uses start and end directly as span bounds inside text, so they must lie within
     * text.
     */
    public static final class TextSnippet {
        public final String text;
        public final int start;
        public final int end;

        public TextSnippet(String text, int start, int end) {
            this.text = text;
            this.start = start;
            this.end = end;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    public final int pageNumber;

    /**
     * These are the caller's RectF objects, not copies; the constructor's inset changes them in
     * place, so the caller's list sees the padding too.
     */
    @NonNull
    final List<RectF> pageRects;

    /**
     * Used only as the secondary sort key in compareTo; equals and hashCode ignore it.
     */
    private final int textStart;

    @NonNull
    final TextSnippet textSnippet;

    /**
     * Both colors start at 0, which is fully transparent, until a caller assigns them.
     */
    public int fillColor;
    public int strokeColor;

    /**
     * Index i here is the view-space counterpart of pageRects index i.
     */
    @NonNull
    private final List<RectF> highlightRects;
    private final Paint paint = new Paint();

    public SearchResult(int pageNumber, int textStart, @NonNull List<RectF> pageRects, @NonNull TextSnippet textSnippet) {
        this.pageNumber = pageNumber;
        this.pageRects = pageRects;
        this.textStart = textStart;
        this.textSnippet = textSnippet;
        // One empty RectF per page rectangle is preallocated so updateDisplay can write into them
        // each frame without allocating.
        highlightRects = new ArrayList<>(pageRects.size());
        for (int i = 0; i < pageRects.size(); i++) {
            highlightRects.add(new RectF());
        }
        paint.setStyle(Paint.Style.FILL);
        // The paint starts in fill style; drawAnimated switches it to stroke and back, so plain
        // draw calls still fill.
        paint.setXfermode(multiplyMode);
        for (RectF rectF : pageRects) {
            // A negative inset grows the rectangle, so (10, 10, 20, 20) becomes (8, 8, 22, 22).
            rectF.inset(-2f, -2f);
        }
    }

    @Override
    public int compareTo(@NonNull Object another) {
        SearchResult other = (SearchResult) another;
        // On the same page the offsets are subtracted: offsets 40 and 15 give 25, so the later
        // match sorts after the earlier one.
        return other.pageNumber == pageNumber ? this.textStart - other.textStart : this.pageNumber - other.pageNumber;
    }

    @Override
    public String toString() {
        return "SearchResult{" +
                "pageNumber=" + pageNumber +
                ", pageRects=" + pageRects +
                ", textSnippet='" + textSnippet + '\'' +
                '}';
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SearchResult that = (SearchResult) o;
        // TextSnippet inherits Object.equals, so snippets compare by identity here, and colors and
        // textStart play no part.
        return pageNumber == that.pageNumber && pageRects.equals(that.pageRects) && textSnippet.equals(that.textSnippet);
    }

    @Override
    public int hashCode() {
        int result = pageNumber;
        // Uses the same three fields as equals, so equal results hash alike.
        result = 31 * result + (pageRects != null ? pageRects.hashCode() : 0);
        result = 31 * result + textSnippet.hashCode();
        return result;
    }

    @Override
    public void updateDisplay(Matrix viewMatrix, Matrix viewMatrixInv) {
        for (int i = 0; i < pageRects.size(); i++) {
            // Writes into the preallocated slot i rather than creating a new rectangle.
            ViewUtils.mapRectThroughMatrices(viewMatrix, viewMatrixInv, pageRects.get(i), highlightRects.get(i));
        }
    }

    private RectF animatedRect = new RectF();
    private boolean fullyShown = false;
    public boolean highlighted = false;

    @Override
    public void draw(Context context, Canvas canvas) {
        // fullyShown is set only by drawAnimated, so this branch repeats the stroked frame at
        // progress 1 only after an animation has finished.
        if (highlighted && fullyShown) {
            drawAnimated(context, canvas, 1f);
        } else {
            float density = context.getResources().getDisplayMetrics().density;
            paint.setColor(fillColor);
            for (int i = 0; i < highlightRects.size(); i++) {
                // The corner radius is 2 dp, for example 4 px at density 2.
                canvas.drawRoundRect(highlightRects.get(i), 2f * density, 2f * density, paint);
            }
        }
    }

    // 绘制矩形区域
    public void drawAnimated(Context context, Canvas canvas, float progress) {
        // Stored so that draw() keeps repeating the final frame once progress has reached 1.
        fullyShown = progress >= 1.f;
        // The paint's style, color and stroke width are changed for each rectangle and restored to
        // fill before the loop moves on.
        for (int i = 0; i < highlightRects.size(); i++) {
            final float density = context.getResources().getDisplayMetrics().density;
            final RectF target = highlightRects.get(i);

            // 放大系数：progress 为 0 或 1 时为 0，progress 为 0.5 时最大
            final float m = (2f * progress * (1f - progress));
            // m grows the rectangle by that fraction of its size on each side: at progress 0.5, m
            // is 0.5, so a 100-wide rectangle becomes 200 wide; at progress 0.25, m is 0.375.
            animatedRect.set(target.left - m * target.width(),
                    target.top - m * target.height(),
                    target.right + m * target.width(),
                    target.bottom + m * target.height());

            // 笔触颜色、宽度
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(strokeColor);
            paint.setStrokeWidth(2f);

            // The outline sits 2 px outside the fill. Its corner radius grows with progress, up to
            // 4 dp at progress = 1.
            RectF strokeRect = new RectF(animatedRect.left - 2f, animatedRect.top - 2f, animatedRect.right + 2f, animatedRect.bottom + 2f);
            float strokeRadius = 2.0f * density;
            // The corner radius is 4 dp and is scaled by progress, so it is 0 at the start of the
            // animation.
            float corner = strokeRadius * 2f;
            canvas.drawRoundRect(strokeRect, corner * progress, corner * progress, paint);

            // Restoring fill style matters because draw() sets only the color and relies on the
            // paint already being in fill style.
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(fillColor);
            paint.setStrokeWidth(0f);
            canvas.drawRoundRect(animatedRect, corner * progress, corner * progress, paint);
        }
    }
}
