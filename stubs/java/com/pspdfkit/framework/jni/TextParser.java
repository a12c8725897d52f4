/*
 * Stands in for the native PDF engine: the text of a page. Written from its callers; the text is
 * extracted with Apache PDFBox.
 */
package com.pspdfkit.framework.jni;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * A page's text and the box of each character. Indices are Java String indices into text(), and
 * every method uses the same ones. Coordinates are in page space: PDF points, origin bottom-left,
 * y up.
 */
public final class TextParser {
    @NonNull private final String text;
    /**
     * The box of each char of text, or null for a char the extraction added between words and
     * lines.
     */
    @NonNull private final Rect[] charRects;

    TextParser(@NonNull final Page page) {
        final StringWriter writer = new StringWriter();
        final List<Rect> rects = new ArrayList<>();
        try {
            final PDFTextStripper stripper = new PDFTextStripper() {
                @Override
                protected void writeString(String string, List<TextPosition> positions) throws IOException {
                    // Separators written since the last word have no box.
                    while (rects.size() < writer.getBuffer().length()) {
                        rects.add(null);
                    }
                    super.writeString(string, positions);
                    // A position may stand for several chars, e.g. a ligature.
                    int written = 0;
                    for (TextPosition position : positions) {
                        final Rect rect = page.toPageSpace(position);
                        for (int i = 0; i < position.getUnicode().length() && written < string.length(); i++, written++) {
                            rects.add(rect);
                        }
                    }
                    for (; written < string.length(); written++) {
                        rects.add(positions.isEmpty() ? null : page.toPageSpace(positions.get(positions.size() - 1)));
                    }
                }
            };
            stripper.setLineSeparator("\n");
            // Unsorted, PDFBox breaks the lines of a turned page after every few characters.
            stripper.setSortByPosition(page.mPage.getRotation() != 0);
            stripper.setStartPage(page.mIndexInSource + 1);
            stripper.setEndPage(page.mIndexInSource + 1);
            stripper.writeText(page.mSource, writer);
        } catch (IOException e) {
            throw new RuntimeException("Could not read the text of page " + page.mPageIndex + ": " + e.getMessage(), e);
        }
        text = writer.toString();
        while (rects.size() < text.length()) {
            rects.add(null);
        }
        charRects = rects.toArray(new Rect[text.length()]);
    }

    /**
     * The parser holds only Java objects; there is nothing to release.
     */
    public void close() {
    }

    @NonNull
    public String text() {
        return text;
    }

    public int count() {
        return text.length();
    }

    @NonNull
    public String textForRange(int start, int length) {
        final int from = Math.max(0, Math.min(start, text.length()));
        return text.substring(from, Math.max(from, Math.min(from + length, text.length())));
    }

    /**
     * The rectangles of a range, one per run of characters on a line. The last two values tune
     * the native engine and are not needed here.
     */
    @NonNull
    public TextRange textRectsForRange(int start, int length, int unused1, int unused2) {
        final int from = Math.max(0, Math.min(start, text.length()));
        final int to = Math.max(from, Math.min(from + length, text.length()));
        final ArrayList<Rect> rects = new ArrayList<>();
        Rect run = null;
        for (int i = from; i < to; i++) {
            final Rect rect = charRects[i];
            if (rect == null) {
                continue;
            }
            if (run != null && rect.mLeft >= run.mLeft && onSameLine(run, rect)) {
                run = new Rect(run.mLeft, Math.max(run.mTop, rect.mTop), Math.max(run.mRight, rect.mRight), Math.min(run.mBottom, rect.mBottom));
            } else {
                if (run != null) {
                    rects.add(run);
                }
                run = rect;
            }
        }
        if (run != null) {
            rects.add(run);
        }
        return new TextRange(from, to - from, rects);
    }

    /**
     * The rectangles of all text on the page.
     */
    @NonNull
    public TextRange textRects() {
        return textRectsForRange(0, text.length(), 0, 0);
    }

    /**
     * The word at a point, or null if there is no letter or digit within the tolerance.
     */
    @Nullable
    public TextRange wordAt(float x, float y, float tolerance) {
        final int index = indexAt(x, y, tolerance);
        if (index < 0 || !Character.isLetterOrDigit(text.charAt(index))) {
            return null;
        }
        int start = index;
        int end = index + 1;
        while (start > 0 && Character.isLetterOrDigit(text.charAt(start - 1))) {
            start--;
        }
        while (end < text.length() && Character.isLetterOrDigit(text.charAt(end))) {
            end++;
        }
        return textRectsForRange(start, end - start, 0, 0);
    }

    /**
     * The index of the character at a point, or of the nearest one within maxDistance points;
     * -1 if there is none.
     */
    public int charIdxAt(float x, float y, int maxDistance) {
        return indexAt(x, y, maxDistance);
    }

    private int indexAt(float x, float y, float maxDistance) {
        int nearest = -1;
        double nearestDistance = maxDistance;
        for (int i = 0; i < charRects.length; i++) {
            final Rect rect = charRects[i];
            if (rect == null) {
                continue;
            }
            final double dx = Math.max(0, Math.max(rect.mLeft - x, x - rect.mRight));
            final double dy = Math.max(0, Math.max(rect.mBottom - y, y - rect.mTop));
            final double distance = Math.hypot(dx, dy);
            if (distance == 0) {
                return i;
            }
            if (distance <= nearestDistance) {
                nearest = i;
                nearestDistance = distance;
            }
        }
        return nearest;
    }

    /**
     * Whether two boxes overlap vertically by at least half the smaller one's height.
     */
    private static boolean onSameLine(@NonNull Rect a, @NonNull Rect b) {
        final float overlap = Math.min(a.mTop, b.mTop) - Math.max(a.mBottom, b.mBottom);
        return overlap >= 0.5f * Math.min(a.mTop - a.mBottom, b.mTop - b.mBottom);
    }
}
