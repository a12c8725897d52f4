/*
 * Keeps one text selection on a page and turns touches into changes to it. startSelection picks
 * the word under a point, and select() stores the range and its rects in page coordinates.
 * updateDisplay maps those rects into view coordinates, and draw and handleTouch work only from
 * the view rects, so updateDisplay must run after each select() before new rects are drawn or
 * hit-tested. A dragged handle keeps one end fixed at the anchor and moves the other to the
 * character under the finger.
 */
package com.pspdfkit.framework.views.page;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.MotionEvent;

import com.pspdfkit.document.PSPDFDocument;
import com.pspdfkit.framework.jni.Converters;
import com.pspdfkit.framework.jni.Rect;
import com.pspdfkit.framework.jni.TextRange;
import com.pspdfkit.framework.utilities.ViewUtils;
import com.pspdfkit.listeners.TextSelectionListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Text selection on a page view. It starts with the word under a long press, highlights the
 * selected text and has two handles that are dragged to change the selection. The text selection
 * listener hears the start and every change.
 */
public final class PageTouchState implements PageOverlay {

    private static final int NO_HANDLE = 0;
    private static final int START_HANDLE = 1;
    private static final int END_HANDLE = 2;

    @Nullable
    private final TextSelectionListener textSelectionListener;

    /** The selected text, null while nothing is selected. */
    @Nullable
    TextRange selection;
    PSPDFDocument document;
    int pageNumber;

    @Nullable
    private PDFInternalPageView view;

    /** Rects of the selected text, in page coordinates and mapped to view coordinates. */
    private final List<RectF> pageRects = new ArrayList<>();
    private final List<RectF> viewRects = new ArrayList<>();

    private final Paint highlightPaint = new Paint();
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Set to 10 dp in startSelection. Before that it is 0, so handles have no size and no touch
     * area.
     */
    private float handleRadius;

    private int draggedHandle = NO_HANDLE;
    /** The selected character that stays selected while a handle is dragged. */
    private int anchorIndex;
    /** Moves the touch point from the dragged handle onto the text line it belongs to. */
    private float touchOffsetY;

    public PageTouchState(@Nullable TextSelectionListener textSelectionListener) {
        this.textSelectionListener = textSelectionListener;
        // The highlight uses alpha 0x55 of 255, about a third, so the text under it stays
        // readable; the handles use the same RGB fully opaque.
        highlightPaint.setColor(0x5533B5E5);
        handlePaint.setColor(0xFF33B5E5);
    }

    @Override
    public void startSelection(@NonNull PDFInternalPageView view, int x, int y) {
        this.view = view;
        final PDFInternalPageView.PageState state = view.getCurrentState();
        // Without a page state the view is still kept, but nothing is selected or reported.
        if (state == null) {
            return;
        }
        document = state.document;
        pageNumber = state.pageNumber;
        handleRadius = ViewUtils.dpToPx(view.getContext(), 10);

        final RectF point = toPage(state, x, y);
        final TextRange word = document.getInternal().getWordAt(pageNumber, point.left, point.top);
        // With no word under the point it returns before selecting, so the listener is not called
        // and any earlier selection stays.
        if (word == null || word.getLength() <= 0) {
            return;
        }
        // Only pageRects are filled here; nothing appears until updateDisplay maps them.
        select(word.getIndex(), word.getLength());
        if (textSelectionListener != null) {
            textSelectionListener.onTextSelectionStarted(document, word.getIndex(), word.getLength(), pageNumber);
        }
    }

    @Override
    public void updateDisplay(@NonNull Matrix pageToView, @NonNull Matrix zoomMatrix) {
        viewRects.clear();
        for (RectF pageRect : pageRects) {
            final RectF viewRect = new RectF();
            ViewUtils.mapRectThroughMatrices(pageToView, zoomMatrix, pageRect, viewRect);
            viewRects.add(viewRect);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (viewRects.isEmpty()) {
            return;
        }
        for (RectF rect : viewRects) {
            canvas.drawRect(rect, highlightPaint);
        }
        final RectF first = viewRects.get(0);
        final RectF last = viewRects.get(viewRects.size() - 1);
        // Each handle's centre sits one radius below its rect's bottom, so the circle's top
        // touches the line. These centres must match the ones tested in handleTouch.
        canvas.drawCircle(first.left, first.bottom + handleRadius, handleRadius, handlePaint);
        canvas.drawCircle(last.right, last.bottom + handleRadius, handleRadius, handlePaint);
    }

    @Override
    public boolean handleTouch(@NonNull MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Every new gesture starts with no handle; returning false leaves the touch to
                // other handlers.
                draggedHandle = NO_HANDLE;
                if (selection == null || viewRects.isEmpty()) {
                    return false;
                }
                // When both handles are within reach, as for a short selection on one line, the
                // start handle is tested first and wins.
                final RectF first = viewRects.get(0);
                final RectF last = viewRects.get(viewRects.size() - 1);
                // The touch target of a handle is twice its size.
                if (isNear(event, first.left, first.bottom + handleRadius)) {
                    draggedHandle = START_HANDLE;
                    // Dragging the start handle keeps the last selected character fixed: for index
                    // 10 and length 5 the anchor is 14.
                    anchorIndex = selection.getIndex() + selection.getLength() - 1;
                    // The finger rests on the handle, below the text, and this offset is added to
                    // every move so the lookup lands on the line. A line centred at y 200 touched
                    // at y 240 gives -40, and a move to y 300 then queries y 260.
                    touchOffsetY = first.centerY() - event.getY();
                } else if (isNear(event, last.right, last.bottom + handleRadius)) {
                    draggedHandle = END_HANDLE;
                    anchorIndex = selection.getIndex();
                    touchOffsetY = last.centerY() - event.getY();
                }
                return draggedHandle != NO_HANDLE;
            case MotionEvent.ACTION_MOVE:
                if (draggedHandle == NO_HANDLE) {
                    return false;
                }
                dragTo(event.getX(), event.getY() + touchOffsetY);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Reports whether this gesture was a drag, so the release that ends a drag is
                // consumed too.
                final boolean dragged = draggedHandle != NO_HANDLE;
                draggedHandle = NO_HANDLE;
                return dragged;
            default:
                return false;
        }
    }

    /**
     * Extends or shrinks the selection from the anchor to the character at the given view point.
     * A handle dragged past the anchor turns into the other handle.
     */
    private void dragTo(float x, float y) {
        if (view == null || view.getCurrentState() == null || selection == null) {
            return;
        }
        final RectF point = toPage(view.getCurrentState(), x, y);
        final int index = document.getCharIndexAt(pageNumber, point.left, point.top);
        // A negative index means there is no character at that point, and the selection is left as
        // it is.
        if (index < 0) {
            return;
        }
        final int start = Math.min(anchorIndex, index);
        // Both ends are inclusive: with anchor 10 and a drag to character 4, the range starts at 4
        // with length 7 and covers characters 4 to 10.
        final int length = Math.max(anchorIndex, index) + 1 - start;
        draggedHandle = index < anchorIndex ? START_HANDLE : END_HANDLE;
        // An unchanged range causes no redraw and no listener call on repeated move events.
        if (start == selection.getIndex() && length == selection.getLength()) {
            return;
        }
        select(start, length);
        view.refreshDisplay();
        if (textSelectionListener != null) {
            textSelectionListener.onTextSelectionChanged(document, start, length, pageNumber);
        }
    }

    /** Selects the text range and takes its rects. */
    private void select(int index, int length) {
        // The stored range is whatever the document returns, and dragTo compares later ranges
        // against its index and length.
        selection = document.getInternal().getTextRectsForRange(pageNumber, index, length);
        pageRects.clear();
        for (Rect rect : selection.getRects()) {
            pageRects.add(Converters.nativeRectToRectF(rect));
        }
    }

    private boolean isNear(@NonNull MotionEvent event, float x, float y) {
        // Measures the distance from the handle centre: with a radius of 30 pixels, a touch up to
        // 60 pixels away counts.
        return Math.hypot(event.getX() - x, event.getY() - y) <= handleRadius * 2;
    }

    /** Maps a point of the view to page coordinates. The point is the rect's left and top. */
    @NonNull
    private static RectF toPage(@NonNull PDFInternalPageView.PageState state, float x, float y) {
        final RectF point = new RectF(x, y, x, y);
        // Uses the same two matrices that updateDisplay uses to map page rects into the view.
        ViewUtils.transformRectToPage(state.pageToViewMatrix, state.zoomMatrix, point);
        return point;
    }
}
