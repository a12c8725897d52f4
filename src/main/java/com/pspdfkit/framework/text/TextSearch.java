/*
 * Searches the text of every page of a document and emits one SearchResult per regex match as an
 * Rx Observable. The query is split on whitespace, regex metacharacters in each term are escaped,
 * and the terms are joined with \s+, so a match may span any run of whitespace, including line
 * breaks. Both the pattern and the page text are lowercased, which makes matching
 * case-insensitive. Each page's matches get rectangles from the document's internal text-rect
 * lookup and a snippet around the match, and are sorted. The combined stream is capped at 350 or
 * 500 results depending on memory, and nothing is read until the Observable is subscribed.
 */
package com.pspdfkit.framework.text;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.RectF;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityManagerCompat;
import android.util.Log;
import android.util.Pair;

import com.pspdfkit.document.PSPDFDocument;
import com.pspdfkit.framework.jni.Converters;
import com.pspdfkit.framework.jni.PSPDFKitNative;
import com.pspdfkit.framework.jni.Rect;
import com.pspdfkit.framework.utilities.ExecutorHolder;
import com.pspdfkit.framework.utilities.PdfLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rx.Observable;
import rx.functions.Func1;

/**
 * 全文检索类。
 */
public final class TextSearch {

    // 对外提供的唯一接口
    public static Observable<SearchResult> search(Context context, @NonNull final PSPDFDocument document, @NonNull final String query, final int snippetLength) {
        // This reserved query shows a dialog built on the calling thread instead of searching,
        // then yields no results.
        if (query.equals("pspdf:info")) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
            alertBuilder.setTitle("PSPDFKit for Android 1.3.0")
                    .setMessage(PSPDFKitNative.lstr())
                    .setPositiveButton("Dismiss", null);
            alertBuilder.create().show();
            return Observable.empty();
        }

        // A blank or whitespace-only query yields no results rather than a pattern that matches
        // only whitespace.
        if (query.trim().length() == 0) {
            return Observable.empty();
        }

        // 拆分查询内容
        final String[] terms = query.split("\\s+");
        StringBuilder searchPattern = new StringBuilder();
        for (int i = 0; i < terms.length; ++i) {
            // Sanitize the query.
            searchPattern.append(terms[i].replaceAll("([{}()\\[\\].+*?^$\\\\|])", "\\\\$1"));

            if (i < terms.length - 1) {
                // For example, the query "a.b  c" becomes the pattern a\.b\s+c.
                searchPattern.append("\\s+");
            }
        }

        // Match case insensitive.
        final String pattern = searchPattern.toString().toLowerCase(Locale.getDefault());

        // 逐页读取文本
        Observable<Pair<Integer, String>> pagesWithText = Observable.range(0, document.getPageCount())
                .map(new Func1<Integer, Pair<Integer, String>>() {
                    @Override
                    public Pair<Integer, String> call(Integer pageIndex) {
                        // The page text may be null; such pages are skipped in the flatMap below.
                        String text = document.getPageText(pageIndex);
                        return new Pair<>(pageIndex, text);
                    }
                });

        // Page reading and matching run on this scheduler; being closer to the source than the
        // subscribeOn at the end, it decides where that work runs.
        Observable<SearchResult> pageMatches = pagesWithText
                .subscribeOn(ExecutorHolder.ThreadPools.getRenderExecutor().createScheduler(3))
                .flatMap(new Func1<Pair<Integer, String>, Observable<SearchResult>>() {
                    @Override
                    public Observable<SearchResult> call(Pair<Integer, String> input) {
                        int pageNumber = input.first;
                        String pageText = input.second;

                        if (pageText == null) {
                            return Observable.empty();
                        }

                        List<SearchResult> results = new ArrayList<>();
                        String lowerCaseText = pageText.toLowerCase(Locale.getDefault());
                        // The pattern is compiled once per page; matching runs against the
                        // lowercased copy, and its offsets are used against the original text.
                        Matcher matcher = Pattern.compile(pattern).matcher(lowerCaseText);
                        while (matcher.find()) {
                            int start = matcher.start();
                            int end = matcher.end();

                            // 计算匹配文本的矩形区域
                            List<RectF> pageRects = new ArrayList<>();
                            // The native lookup takes a start and a length: a match at 120–127
                            // becomes (page, 120, 7). sort() orders each rectangle so that left ≤
                            // right and top ≤ bottom.
                            for (Rect rect : document.getInternal().getTextRectsForRange(pageNumber, start, end - start).getRects()) {
                                RectF rectF = Converters.nativeRectToRectF(rect);
                                rectF.sort();
                                pageRects.add(rectF);
                            }

                            // 将连续空白替换为一个空格
                            String title = query.replaceAll("\\s+", " ").trim();

                            // 以匹配位置为中心截取摘要
                            int center = query.length() / 2 + start;
                            // The window is centred on the query length, not the match length:
                            // with a query of length 6, a match at 100 and snippetLength 80, the
                            // centre is 103 and the window 63–143, clamped to the bounds of the
                            // page text.
                            int snippetStart = Math.max(0, center - snippetLength / 2);
                            int snippetEnd = Math.min(pageText.length(), center + snippetLength / 2);
                            // Collapsing whitespace and removing control and format characters can
                            // make the snippet shorter than the window.
                            String snippetText = pageText.substring(snippetStart, snippetEnd)
                                    .replaceAll("\\s+", " ")
                                    .replaceAll("\\p{C}", "");
                            StringBuilder snippetBuilder = new StringBuilder(snippetText);
                            // The ellipses mark text cut off at either end. The leading one shifts
                            // every position by one, which the index search below already sees
                            // because it runs afterwards.
                            if (snippetEnd < pageText.length()) {
                                snippetBuilder.append("\u2026");
                            }
                            if (snippetStart > 0) {
                                snippetBuilder.insert(0, "\u2026");
                            }

                            SearchResult.TextSnippet snippet;
                            // If the normalized query is at least as long as the window, the whole
                            // snippet is highlighted.
                            if (title.length() >= snippetLength) {
                                snippet = new SearchResult.TextSnippet(snippetBuilder.toString(), 0, snippetBuilder.toString().length());
                            } else {
                                // The highlight is found case-insensitively in the final snippet
                                // text; if it is not found, it falls back to position 0 with the
                                // title's length.
                                int index = snippetBuilder.toString().toLowerCase(Locale.getDefault())
                                        .indexOf(title.toLowerCase(Locale.getDefault()));
                                if (index < 0) {
                                    index = 0;
                                }
                                // Snippets of two characters or fewer become empty, with an empty
                                // range.
                                if (snippetBuilder.length() > 2) {
                                    snippet = new SearchResult.TextSnippet(snippetBuilder.toString(), index, title.length() + index);
                                } else {
                                    snippet = new SearchResult.TextSnippet("", 0, 0);
                                }
                            }

                            // start becomes textStart, the tie-breaker in compareTo within a page.
                            results.add(new SearchResult(pageNumber, start, pageRects, snippet));
                            // 按首个矩形的纵坐标降序排序，无矩形的结果排在后面
                            Collections.sort(results, new Comparator<SearchResult>() {
                                @Override
                                public int compare(SearchResult first, SearchResult second) {
                                    // Because the sort runs after every add, the list is re-sorted
                                    // once per match. For example, first-rectangle centres of 700
                                    // and 300 place the 700 result first.
                                    return first.pageRects.size() == 0
                                            ? (second.pageRects.size() == 0 ? 0 : 1)
                                            : second.pageRects.size() == 0
                                            ? -1
                                            : Float.compare(second.pageRects.get(0).centerY(), first.pageRects.get(0).centerY());
                                }
                            });
                        }
                        // All matches of one page are emitted together, in the sorted order.
                        return Observable.from(results);
                    }
                });

        // 低内存设备减少结果数量
        boolean lowRam;
        // The system low-RAM flag decides first; otherwise a maximum heap under 96 MiB counts as
        // low, so a 64 MiB heap caps results at 350.
        if (ActivityManagerCompat.isLowRamDevice((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))) {
            lowRam = true;
        } else {
            long maxMemoryMb = Runtime.getRuntime().maxMemory() / 1048576L;
            // On emulator builds whose fingerprint starts with "generic", a small heap only logs a
            // warning; the outcome is still decided by the comparison below.
            if (Build.FINGERPRINT.startsWith("generic") && maxMemoryMb < 96L) {
                PdfLog.logErrorLevel(Log.ERROR, "PSPDFKit.Device",
                        "================ WARNING - Heap size in your emulator is set unrealistically low and might cause OOM issues which will not appear on actual devices. ================");
            }
            lowRam = maxMemoryMb < 96L;
        }

        // take unsubscribes upstream once the cap is reached, which stops further pages from being
        // read.
        Observable<SearchResult> limitedMatches = pageMatches.take(lowRam ? 350 : 500);
        // This moves the subscription itself off the caller's thread.
        return limitedMatches.subscribeOn(ExecutorHolder.ThreadPools.getRenderExecutor().createScheduler(3));
    }
}
