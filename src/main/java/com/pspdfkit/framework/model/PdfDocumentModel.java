/*
 * Opens a native PDF document, either from one data provider or merged from several file paths. At
 * load time it caches the page count, page sizes, metadata, top-level outline, a document uid and
 * the most common page aspect ratio. Per-page native objects live in CachedPage entries kept in a
 * small cache that releases pages as they leave it. Text, annotation and title queries run while
 * holding the global PdfMutex. close() releases the cached pages and destroys the native document,
 * after which getPage and getAnnotations throw IllegalStateException.
 */
package com.pspdfkit.framework.model;

import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pspdfkit.document.DataProvider;
import com.pspdfkit.document.OutlineElement;
import com.pspdfkit.document.PSPDFDocumentMetadata;
import com.pspdfkit.document.PageSize;
import com.pspdfkit.exceptions.PSPDFInvalidPasswordException;
import com.pspdfkit.exceptions.PSPDFInvalidSignatureException;
import com.pspdfkit.framework.document.DataProviderDescriptor;
import com.pspdfkit.framework.jni.Annotation;
import com.pspdfkit.framework.jni.AnnotationManager;
import com.pspdfkit.framework.jni.Converters;
import com.pspdfkit.framework.jni.DataDescriptor;
import com.pspdfkit.framework.jni.Document;
import com.pspdfkit.framework.jni.PdfMutex;
import com.pspdfkit.framework.jni.Rect;
import com.pspdfkit.framework.jni.Size;
import com.pspdfkit.framework.jni.TextRange;
import com.pspdfkit.framework.utilities.StringHasher;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PdfDocumentModel {
    @Nullable
    protected final ArrayList<String>       documentPaths;
    @Nullable
    protected final DataProvider            dataProvider;
    /**
     * When set, entries are matched to documentPaths by position; with a data provider only the
     * first entry is read.
     */
    @Nullable
    protected final ArrayList<String>       passwords;
    @Nullable
    final           ArrayList<String>       signatures;
    public          PSPDFDocumentMetadata   metadata;
    /**
     * Filled once in loadDocument with sizes truncated to whole units, indexed by page index.
     */
    protected       PageSize[]              pageSizes;
    protected       int                     pageCount;
    /**
     * Height divided by width, taking the value that occurs most often among the first 200 pages.
     */
    protected       float                   commonAspectRatio;
    public          ArrayList<OutlineElement> outline;
    private         Document                document;
    /**
     * Identifies the opened content and prefixes each CachedPage's cache key.
     */
    private         String                  documentUid;
    /**
     * Holds at most three CachedPage entries. The map keeps insertion order, so the eldest entry
     * is the page inserted first, not the least recently used one. An evicted page is released,
     * as eviction does not go through remove().
     */
    protected final Map<Integer, CachedPage> pageCache = Collections.synchronizedMap(
            new LinkedHashMap<Integer, CachedPage>() {
                // Releases the removed page's native objects under the PDF mutex and returns null
                // rather than the removed page.
                @Override
                public CachedPage remove(Object key) {
                    synchronized (PdfMutex.get()) {
                        CachedPage cachedPage = super.remove(key);
                        cachedPage.release();
                        return null;
                    }
                }

                @Override
                protected boolean removeEldestEntry(Map.Entry<Integer, CachedPage> eldest) {
                    // Called after each put. For example, putting page 7 while pages 0, 1 and 2
                    // are cached evicts page 0, even if it was read a moment ago.
                    if (size() <= 3) return false;
                    eldest.getValue().release();
                    return true;
                }
            });

    /**
     * Opens the PDF document with the given data provider.
     * @param dataProvider DataProvider reference to the document to load.
     * @param password User password.
     * @param contentSignature Optional content signature of the document.
     */
    public PdfDocumentModel(@NonNull DataProvider dataProvider, @Nullable String password, @Nullable String contentSignature) throws IOException {
        this.documentPaths = null;
        this.dataProvider = dataProvider;

        // A single password becomes a one-element list, so loadDocument can read index 0 the same
        // way for both constructors.
        if (password != null) {
            this.passwords = new ArrayList<>();
            this.passwords.add(password);
        } else {
            this.passwords = null;
        }

        if (contentSignature != null) {
            this.signatures = new ArrayList<>();
            this.signatures.add(contentSignature);
        } else {
            this.signatures = null;
        }

        loadDocument();
    }
    /**
     * Opens the merged PDF document from document paths
     * @param documentPaths List of document paths of the documents to be merged
     * @param passwords Optional passwords, one per document path.
     * @param signatures Optional content signatures, one per document path.
     */
    public PdfDocumentModel(@NonNull ArrayList<String> documentPaths, @Nullable ArrayList<String> passwords, @Nullable ArrayList<String> signatures) throws IOException {
        // The lists are stored as given. When passwords or signatures are present, each must have
        // at least as many entries as documentPaths, because loadDocument indexes them in step
        // with the paths.
        this.documentPaths = documentPaths;
        this.dataProvider = null;
        this.passwords = passwords;
        this.signatures = signatures;

        loadDocument();
    }


    /**
     * Returns the cache entry for a zero-based page index and creates it on a miss. A returned
     * CachedPage may later be evicted and released, but it reopens its native page the next time
     * it is used.
     */
    public final CachedPage getPage(int page) {
        if (document == null)
            throw new IllegalStateException("Document has already been closed.");

        // Valid indices are 0 to pageCount - 1.
        if (page < 0 || page >= pageCount) {
            throw new IllegalArgumentException(
                    "Invalid page number " + page + ", document has page range of [0, " +
                            (pageCount - 1) + "]");
        }

        // Lookup and insert share one lock, so two threads cannot create separate entries for the
        // same page.
        synchronized (PdfMutex.get()) {
            CachedPage pageModel = pageCache.get(page);
            if (pageModel == null) {
                pageModel = createPage(page);
                pageCache.put(page, pageModel);
            }
            return pageModel;
        }
    }

    private CachedPage createPage(int logicalPageIndex) {
        synchronized (PdfMutex.get()) {
            // The same index serves as both page index and page number.
            return new CachedPage(document, logicalPageIndex, logicalPageIndex, documentUid);
        }
    }

    public final Integer getPageCount() {
        return pageCount;
    }

    /**
     * Each page must be released before clear(), since clear() does not go through the overridden
     * remove() and nothing else would free them. A second close() does nothing, because the cache
     * is then empty and document is null.
     */
    public final void close() {
        synchronized (PdfMutex.get()) {
            for (CachedPage page : pageCache.values()) {
                page.release();
            }
            pageCache.clear();
            Document document = this.document;
            if (document instanceof Document.CppProxy) {
                ((Document.CppProxy) document).destroy();
            }
            this.document = null;
        }
    }

    /**
     * Returns the cached size of the given page.
     */
    public final PageSize getPageSize(int page) {
        // Reads the array cached at load, so it still works after close(). An index outside 0 to
        // pageCount - 1 throws ArrayIndexOutOfBoundsException.
        return pageSizes[page];
    }

    /**
     * Returns the cache key of the given page.
     */
    public final String getPageUid(int pageIndex) {
        synchronized (PdfMutex.get()) {
            return getPage(pageIndex).cacheKey;
        }
    }

    public final String getText(int pageIndex) {
        synchronized (PdfMutex.get()) {
            // The parser is created on first use and stays in the CachedPage until that page is
            // released.
            return getPage(pageIndex).getTextParser().text();
        }
    }

    public final String getTextForRange(int pageIndex, int textRangeStart, int textRangeLength) {
        synchronized (PdfMutex.get()) {
            return getPage(pageIndex).getTextParser()
                                     .textForRange(textRangeStart, textRangeLength);
        }
    }

    public final TextRange getTextRectsForRange(int pageIndex, int textRangeStart,
                                                int textRangeLength) {
        synchronized (PdfMutex.get()) {
            return getPage(pageIndex).getTextParser()
                                     .textRectsForRange(textRangeStart, textRangeLength,
                                             8, 0);
        }
    }

    /**
     * Converts each native rect of the page's text into a RectF, keeping the parser's order.
     */
    public final List<RectF> getTextRects(int pageIndex) {
        synchronized (PdfMutex.get()) {
            TextRange textRange = getPage(pageIndex).getTextParser().textRects();

            List<RectF> rectFList = new ArrayList<>();
            for (Rect rect : textRange.getRects()) {
                rectFList.add(Converters.nativeRectToRectF(rect));
            }
            return rectFList;
        }
    }

    public final int getCharCount(int pageIndex) {
        synchronized (PdfMutex.get()) {
            return getPage(pageIndex).getTextParser().count();
        }
    }

    @NonNull
    public final String getTitle() {
        synchronized (PdfMutex.get()) {
            return document.getTitle();
        }
    }

    public final List<Annotation> getAnnotations(int page) {
        synchronized (PdfMutex.get()) {
            if (document == null)
                throw new IllegalStateException("Cannot retrieve annotations - the document has been closed.");
            // A manager is fetched on each call, and its proxy is destroyed right after reading,
            // so no native manager outlives the call.
            AnnotationManager manager = document.getAnnotationManager();
            ArrayList<Annotation> result = manager.getAnnotationsForPage(page);
            if (manager instanceof AnnotationManager.CppProxy) {
                ((AnnotationManager.CppProxy) manager).destroy();
            }
            return result;
        }
    }

    public final TextRange getWordAt(int page, float x, float y) {
        synchronized (PdfMutex.get()) {
            return getPage(page).getTextParser().wordAt(x, y, 8.0f);
        }
    }

    public final int getCharIndexAt(int page, float x, float y) {
        synchronized (PdfMutex.get()) {
            return getPage(page).getTextParser().charIdxAt(x, y, 180);
        }
    }

    /**
     * Only the root's direct children are converted, and children whose title is null or empty are
     * dropped. A null root or a null child list yields an empty list.
     */
    private static ArrayList<OutlineElement> convertOutline(@Nullable com.pspdfkit.framework.jni.OutlineElement rootElement) {
        ArrayList<OutlineElement> backingList = new ArrayList<>();
        if (rootElement == null || rootElement.getChildren() == null)
            return backingList;
        for (com.pspdfkit.framework.jni.OutlineElement child : rootElement.getChildren()) {
            OutlineElement element = new OutlineElement(child);

            // Ignore blank titles
            if (element.getTitle() != null && element.getTitle().length() > 0) {
                backingList.add(element);
            }
        }

        return backingList;
    }

    /**
     * Runs from both constructors and sets document, pageCount, pageSizes, metadata, outline and
     * documentUid. computeCommonAspectRatio must come last because it reads pageSizes.
     */
    private void loadDocument() throws IOException {
        synchronized (PdfMutex.get()) {
            try {
                final ArrayList<DataDescriptor> dataDescriptors = new ArrayList<>();

                // A data provider becomes a single descriptor with no path, using the first
                // password and signature when they are given.
                if (documentPaths == null) {
                    dataDescriptors.add(new DataDescriptor(
                            null,
                            new DataProviderDescriptor(dataProvider),
                            passwords == null ? null : passwords.get(0),
                            signatures == null ? null : signatures.get(0)
                    ));
                }
                else {
                    // i keeps passwords and signatures aligned with documentPaths; for example,
                    // the second path gets passwords.get(1).
                    int i = 0;
                    for (String documentPath : documentPaths) {
                        dataDescriptors.add(new DataDescriptor(
                                documentPath,
                                null,
                                passwords == null ? null : passwords.get(i),
                                signatures == null ? null : signatures.get(i)
                        ));

                        i++;
                    }
                }

                document = Document.open(dataDescriptors);

            } catch (RuntimeException e) {
                // Native failures are told apart by the prefix of their message. Password and
                // signature failures get their own exception types, and any other message becomes
                // an IOException carrying the same text.
                if (e.getMessage().startsWith("Invalid password")) {
                    throw new PSPDFInvalidPasswordException("Invalid password for document.");
                } else if (e.getMessage().startsWith("Invalid content signature")) {
                    throw new PSPDFInvalidSignatureException("Invalid document signature.");
                } else if (e.getMessage().startsWith("Content signatures feature is not available for this license.")) {
                    throw new PSPDFInvalidSignatureException("Content signatures are not supported by your PSPDFKit license. Please open the document without providing a signature, or upgrade your PSPDFKit license.");
                } else if (e.getMessage().startsWith("No content signature provided.")) {
                    throw new PSPDFInvalidSignatureException("Content signature was missing. Your PSPDFKit license can only be used with signed documents.");
                } else {
                    throw new IOException(e.getMessage());
                }
            }

            pageCount = document.getPageCount();

            // Cache page sizes.
            pageSizes = new PageSize[pageCount];
            for (int i = 0; i < pageCount; i++) {
                Size size = document.getPageSize(i);
                // Sizes are truncated toward zero; for example, 612.7 by 792.3 becomes 612 by 792.
                pageSizes[i] = new PageSize((int) size.getWidth(), (int) size.getHeight());
            }

            metadata = PSPDFDocumentMetadata.create(document.getMetadata());

            // Read out the outline.
            outline = convertOutline(document.getOutlineParser().getOutline());

            // For a data provider the uid comes from the provider itself.
            if (documentPaths == null) {
                documentUid = dataProvider.getUid();
            }
            else {
                final StringBuilder stringBuilder = new StringBuilder(64);

                for (String path : documentPaths) {
                    final File file = new File(path);
                    // Mixing in modification time and length changes the uid when the file is
                    // modified. Segments for several paths are concatenated.
                    long pathHash = StringHasher.hash(path);
                    pathHash = pathHash ^ file.lastModified();
                    pathHash = pathHash ^ file.length();
                    // For two paths the uid reads "d<hash1>d<hash2>", where each hash is the path
                    // hash XORed with that file's modification time and length.
                    stringBuilder.append("d" + String.valueOf(pathHash));
                }

                documentUid = stringBuilder.toString();
            }

            computeCommonAspectRatio();
        }
    }

    /**
     * Example: pages of 600x800, 600x800 and 800x600 give the ratio 1.333 twice and 0.75 once, so
     * the result is about 1.333. Ratios are compared as exact floats, so 612x792 (1.2941) and
     * 600x776 (1.2933) are counted separately. On a tie, the winner depends on HashMap iteration
     * order. With zero pages the map is empty and Collections.max throws NoSuchElementException.
     */
    private void computeCommonAspectRatio() {
        // Use the most frequent aspect ratio among the first 200 pages as the common aspect ratio.
        Map<Float, Integer> aspectRatios = new HashMap<Float, Integer>();
        for (int i = 0; i < Math.min(pageCount, 200); i++) {
            float aspectRatio = (float) pageSizes[i].getHeight() / pageSizes[i].getWidth();
            int count = aspectRatios.containsKey(aspectRatio) ? aspectRatios.get(aspectRatio) + 1 : 1;
            aspectRatios.put(aspectRatio, count);
        }
        commonAspectRatio = Collections.max(aspectRatios.entrySet(), new Comparator<Map.Entry<Float, Integer>>() {
            @Override
            public int compare(Map.Entry<Float, Integer> lhs, Map.Entry<Float, Integer> rhs) {
                return lhs.getValue().compareTo(rhs.getValue());
            }
        }).getKey();
    }
}
