package com.pspdfkit.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.IdRes;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pspdfkit.PSPDFKit;
import com.pspdfkit.R;
import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.configuration.PSPDFConfiguration;
import com.pspdfkit.document.DataProvider;
import com.pspdfkit.document.PSPDFDocument;
import com.pspdfkit.events.EventBus;
import com.pspdfkit.exceptions.PSPDFInvalidLicenseException;
import com.pspdfkit.exceptions.PSPDFInvalidPasswordException;
import com.pspdfkit.framework.FrameworkGlobals;
import com.pspdfkit.framework.bitmaps.BitmapCache;
import com.pspdfkit.framework.utilities.ExecutorHolder;
import com.pspdfkit.framework.utilities.ListUtils;
import com.pspdfkit.framework.utilities.PdfLog;
import com.pspdfkit.framework.views.document.DocumentView;
import com.pspdfkit.framework.views.page.PDFInternalPageView;
import com.pspdfkit.listeners.ActivityListener;
import com.pspdfkit.listeners.DocumentListener;
import com.pspdfkit.listeners.TextSelectionListener;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;

/**
 * A fragment that displays documents using PSPDFKit.
 * You can use any of the overloaded {@link #newInstance} methods to create it.
 * <p>
 * Use {@link #setDocumentListener(DocumentListener)} to attach a document listener.
 */
public class PSPDFFragment extends Fragment implements DocumentListener {

    /**
     * A first argument to newInstance. Argument should be an ArrayList of Uris.
     */
    public static final String PARAM_DOCUMENT_PATHS = "PSPDFKit.Document";

    /**
     * A second argument to newInstance. Argument should be an ArrayList with Strings.
     */
    public static final String PARAM_PASSWORDS = "PSPDFKit.P";

    /**
     * A third argument to newInstance. Argument should be an ArrayList with Strings.
     */
    public static final String PARAM_CONTENT_SIGNATURES = "PSPDFKit.ContentSignatures";

    /**
     * An argument for the fragment to pass the configuration down.
     */
    public static final String PARAM_CONFIGURATION = "PSPDFKit.Configuration";

    /**
     * Can be used when a custom {@link com.pspdfkit.document.DataProvider} with parcelable contents is used.
     */
    public static final String PARAM_SOURCE = "PSPDFKit.Source";

    /**
     * The view identifier used for the internal document view.
     */
    @IdRes
    public static final int DOCUMENT_VIEW_ID = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? View.generateViewId() : 22343216;

    /**
     * Data provider when a custom {@link DataProvider} source is used instead of the normal
     * source path parameters of this fragment.
     */
    @Nullable
    private DataProvider dataProvider;

    /**
     * Paths of the displayed documents.
     */
    @Nullable
    private List<Uri> documentUris;

    /**
     * Configuration used for the fragment.
     */
    private PSPDFConfiguration configuration;

    /**
     * Views.
     */
    private FrameLayout rootLayout;
    protected ProgressBar throbber;
    protected EditText passwordField;
    protected View errorCross;

    private InputMethodManager inputMethodManager;

    /**
     * Active document view.
     */
    DocumentView documentView;

    /**
     * Background color of the fragment.
     */
    private int backgroundColor = Color.TRANSPARENT;

    /**
     * Document passwords that were set.
     */
    @Nullable
    /* package */ List<String> passwords;

    /**
     * Cached instance of {@link PSPDFDocument} used.
     */
    @Nullable
    /* package */ PSPDFDocument document;

    /**
     * If loading document failed, here's the reason why.
     */
    @Nullable
    /* package */ Throwable loadError;

    /**
     * True, if document loading failed because of a missing/invalid password.
     */
    /* package */ boolean passwordRequired;

    /**
     * Content signatures of the documents.
     */
    @Nullable
    private List<String> contentSignatures;

    /**
     * Interface used to pass up document availability to parent activities.
     */
    @Nullable
    private DocumentListener documentListener;

    /**
     * True while the fragment views exist.
     */
    /* package */ boolean viewCreated = false;

    /**
     * A page to display documents on after loading. Defaults to 0 but will be updated when the
     * view is destroyed and on changing pages.
     */
    private int displayedPage = 0;


    //region Construction and lifecycle.

    /**
     * Instantiate the fragment directly, use this if you already have a single {@link Uri} of a PDF.
     */
    public static PSPDFFragment newInstance(Uri documentUri, PSPDFConfiguration configuration) {
        return newInstance(documentUri, (String) null, configuration);
    }

    /**
     * Instantiate the fragment directly, use this if you already have a single {@link Uri} of a PDF.
     */
    public static PSPDFFragment newInstance(Uri documentUri, String password, PSPDFConfiguration configuration) {
        return newInstance(documentUri, password, null, configuration);
    }

    /**
     * Instantiate the fragment directly, use this if you already have a single {@link Uri} of a PDF.
     */
    public static PSPDFFragment newInstance(Uri documentUri, String password, String contentSignature, PSPDFConfiguration configuration) {
        final Bundle arguments = new Bundle();
        arguments.putParcelableArrayList(PARAM_DOCUMENT_PATHS, ListUtils.toSingletonList(documentUri));
        arguments.putStringArrayList(PARAM_PASSWORDS, ListUtils.toSingletonList(password));
        arguments.putStringArrayList(PARAM_CONTENT_SIGNATURES, ListUtils.toSingletonList(contentSignature));
        arguments.putParcelable(PARAM_CONFIGURATION, configuration);

        final PSPDFFragment fragment = new PSPDFFragment();
        fragment.setArguments(arguments);
        return fragment;
    }


    /**
     * Instantiate the fragment directly, use this if you have a list of {@link Uri}s of PDFs.
     */
    public static PSPDFFragment newInstance(List<Uri> documentUris, PSPDFConfiguration configuration) {
        return newInstance(documentUris, (List<String>) null, configuration);
    }

    /**
     * Instantiate the fragment directly, use this if you have a custom {@link DataProvider}.
     */
    public static PSPDFFragment newInstance(DataProvider dataProvider, String password, PSPDFConfiguration configuration) {
        return newInstance(dataProvider, password, null, configuration);
    }

    /**
     * Instantiate the fragment directly, use this if you have a custom {@link DataProvider}.
     */
    public static PSPDFFragment newInstance(DataProvider dataProvider, String password, String contentSignature, PSPDFConfiguration configuration) {
        final Bundle arguments = new Bundle();
        arguments.putParcelable(PARAM_CONFIGURATION, configuration);
        arguments.putStringArrayList(PARAM_PASSWORDS, ListUtils.toSingletonList(password));
        arguments.putStringArrayList(PARAM_CONTENT_SIGNATURES, ListUtils.toSingletonList(contentSignature));

        // Only a Parcelable provider can go into the arguments. The instance itself is also kept
        // in the field below.
        if (dataProvider instanceof Parcelable) {
            arguments.putParcelable(PARAM_SOURCE, (Parcelable) dataProvider);
        }

        final PSPDFFragment fragment = new PSPDFFragment();
        fragment.setArguments(arguments);
        fragment.setCustomPdfSource(dataProvider);
        return fragment;
    }

    /**
     * Instantiate the PSPDFKit fragment directly.
     */
    public static PSPDFFragment newInstance(List<Uri> documentUris, List<String> passwords, PSPDFConfiguration configuration) {
        return newInstance(documentUris, passwords, null, configuration);
    }

    /**
     * Instantiate the PSPDFKit fragment directly.
     */
    public static PSPDFFragment newInstance(List<Uri> documentUris, @Nullable List<String> passwords, @Nullable List<String> contentSignatures,
                                            PSPDFConfiguration configuration) {
        final Bundle arguments = new Bundle();
        arguments.putParcelableArrayList(PARAM_DOCUMENT_PATHS, ListUtils.toArrayList(documentUris));
        arguments.putStringArrayList(PARAM_PASSWORDS, ListUtils.toArrayList(passwords));
        arguments.putStringArrayList(PARAM_CONTENT_SIGNATURES, ListUtils.toArrayList(contentSignatures));
        arguments.putParcelable(PARAM_CONFIGURATION, configuration);
        final PSPDFFragment fragment = new PSPDFFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeping the instance across configuration changes keeps document, loadError, passwords
        // and dataProvider alive, so onCreateView can show the open document again instead of
        // reopening it.
        setRetainInstance(true);

        // The configuration is required. Fail before reading any argument.
        if (!getArguments().containsKey(PARAM_CONFIGURATION)) {
            throw new IllegalArgumentException("PSPDFKitFragment was missing the PSPDFKitConfiguration argument!");
        }

        documentUris = getArguments().getParcelableArrayList(PARAM_DOCUMENT_PATHS);
        // setCustomPdfSource may have set the provider before onCreate, and that instance wins.
        // The Parcelable copy in the arguments is used only when the field is empty. A provider
        // that is not Parcelable is never put in the arguments, so only this fragment instance
        // holds it.
        if (dataProvider == null) {
            dataProvider = getArguments().getParcelable(PARAM_SOURCE);
        }
        configuration = getArguments().getParcelable(PARAM_CONFIGURATION);
        passwords = getArguments().getStringArrayList(PARAM_PASSWORDS);
        contentSignatures = getArguments().getStringArrayList(PARAM_CONTENT_SIGNATURES);

        final String licenseKey = configuration.getLicenseKey();
        try {
            // may throw
            PSPDFKit.initialize(getActivity(), licenseKey);
        } catch (PSPDFInvalidLicenseException e) {
            // The activity is finished on an invalid license only if it implements
            // ActivityListener. Either way onCreate returns early, so cache sizes and logging stay
            // as they were, and loadDocument later skips because PSPDFKit is not initialized.
            final Activity activity = getActivity();
            if (activity != null && activity instanceof ActivityListener) {
                activity.finish();
            }
            return;
        }

        // Apply the configured cache sizes, rebuilding the cache when a size changed.
        BitmapCache cache = FrameworkGlobals.getBitmapCache(getActivity());
        if (cache != null) {
            final int memoryCacheSize = configuration.getMemoryCacheSize();
            // The size is always written, but a rebuild happens only when the memory cache is
            // enabled and the size differs. For example, a configured 20 against a current 10
            // rebuilds, and equal sizes do not.
            final boolean memoryCacheChanged = cache.memoryCacheEnabled && cache.memoryCacheSize != memoryCacheSize;
            cache.memoryCacheSize = memoryCacheSize;
            if (memoryCacheChanged) {
                cache.rebuild();
            }
            final int diskCacheSize = configuration.getDiskCacheSize();
            // The disk cache is rebuilt only when one exists and its size differs.
            final boolean diskCacheChanged = cache.diskCache != null && cache.diskCacheSize != diskCacheSize;
            cache.diskCacheSize = diskCacheSize;
            if (diskCacheChanged) {
                cache.rebuild();
            }
        }

        PdfLog.setEnabled(configuration.isLoggingEnabled());
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needs the activity. showLoadError and showDocument use it to show and hide the keyboard.
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        // If the fragment is being resumed from previous app state, we need to restore data from a saved bundle.
        if (savedInstanceState != null) {
            // Restored passwords replace the ones from the arguments, so a password typed into the
            // prompt survives recreation.
            displayedPage = savedInstanceState.getInt("PSPDFKit.DisplayedPage", 0);
            passwords = savedInstanceState.getStringArrayList(PARAM_PASSWORDS);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        rootLayout = (FrameLayout) inflater.inflate(R.layout.pspdf__pdf_fragment, container, false);
        throbber = (ProgressBar) rootLayout.findViewById(R.id.pspdf__fragment_throbber);
        passwordField = (EditText) rootLayout.findViewById(R.id.pspdf__fragment_password);
        errorCross = rootLayout.findViewById(R.id.pspdf__fragment_error_cross);

        // Create PDF view.
        documentView = new DocumentView(getActivity(), configuration);
        documentView.setId(DOCUMENT_VIEW_ID);
        documentView.setDocumentListener(this);
        documentView.setTextSelectionListener(textSelectionListener);
        rootLayout.addView(documentView);

        // Load callbacks check this flag before touching any view.
        viewCreated = true;

        // Precedence is a stored error first, then a fresh load if nothing is open, otherwise the
        // document already held by this retained instance.
        if (loadError != null) {
            showLoadError();
        } else if (document == null) {
            loadDocument();
        } else {
            showDocument(document);
        }

        // Transparent is the default and is not applied. A color set before the view existed is
        // applied here.
        if (backgroundColor != Color.TRANSPARENT) {
            rootLayout.setBackgroundColor(backgroundColor);
        }

        return rootLayout;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onActivityCreated into displayedPage and applied by showDocument.
        outState.putInt("PSPDFKit.DisplayedPage", documentView == null ? displayedPage : documentView.getPage());
        outState.putStringArrayList(PARAM_PASSWORDS, (ArrayList<String>) passwords);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Remember the page so the next view of this retained instance reopens at the same page.
        displayedPage = documentView.getPage();
        rootLayout.removeView(documentView);
        // Detach the listener so the removed view no longer calls it.
        documentView.setTextSelectionListener(null);
        documentView = null;
        viewCreated = false;
        passwordField = null;
        rootLayout = null;
        throbber = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The document is closed only here, not in onDestroyView, because the retained instance
        // reuses it for later views.
        if (document != null) {
            document.close();
            document = null;
        }
    }

    /**
     * Attempts to load the document, either from the custom data provider or from the document URIs.
     */
    /* package */ final void loadDocument() {
        if (!PSPDFKit.isInitialized()) {
            PdfLog.logErrorLevel(6, "PSPDFKit", "Load invoked without initializing PSPDFKit, skipping...", new Object[0]);
            return;
        }

        // URIs take precedence. The data provider is used only when no URI list came in the
        // arguments.
        if (documentUris == null && dataProvider != null) {
            // Open from custom data provider.
            // Clear any previous error before retrying, so a view created during the load does not
            // show a stale error.
            loadError = null;
            // Only the first password and first signature are passed. A null or empty signature
            // list becomes a null signature.
            Observable<PSPDFDocument> observable = PSPDFKit.openDocumentAsync(getActivity(), dataProvider, ListUtils.first(passwords), contentSignatures == null || contentSignatures.size() == 0 ? null : contentSignatures.get(0));
            FrameworkGlobals.getUtilities();
            // Load on a background scheduler and deliver the result on the main thread.
            observable
                    .subscribeOn(ExecutorHolder.ThreadPools.getIoExecutor().createScheduler(5))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<PSPDFDocument>() {
                        @Override
                        public void call(PSPDFDocument pspdfDocument) {
                            // The document is stored even when no view exists, so onCreateView can
                            // show it later.
                            document = pspdfDocument;
                            // we might have finished loading the document after the view
                            // was destroyed. in this case, ignore result.
                            if (viewCreated) {
                                showDocument(pspdfDocument);
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            loadError = throwable;
                            // Any invalid-password failure from the provider source leads to the
                            // password prompt, because that source always opens exactly one
                            // document.
                            passwordRequired = throwable instanceof PSPDFInvalidPasswordException;
                            if (viewCreated) {
                                showLoadError();
                            }
                        }
                    });
        } else if (documentUris != null) {
            // Open from supplied URI's.
            final List<Uri> documentUris = this.documentUris;
            loadError = null;
            Observable<PSPDFDocument> observable;
            // With more than one URI, the full password and signature lists go to the
            // multi-document open. Otherwise the first entries are used. This path reads the first
            // URI, so the list must not be empty.
            if (documentUris.size() > 1) {
                observable = PSPDFKit.openDocumentsAsync(getActivity(), documentUris, passwords, contentSignatures);
            } else {
                final String password = ListUtils.first(passwords);
                final String contentSignature = ListUtils.first(contentSignatures);
                observable = PSPDFKit.openDocumentAsync(getActivity(), documentUris.get(0), password, contentSignature);
            }

            FrameworkGlobals.getUtilities();
            observable
                    .subscribeOn(ExecutorHolder.ThreadPools.getIoExecutor().createScheduler(5))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<PSPDFDocument>() {
                        @Override
                        public void call(PSPDFDocument pspdfDocument) {
                            document = pspdfDocument;
                            // we might have finished loading the document after the view
                            // was destroyed. in this case, ignore result.
                            if (viewCreated) {
                                showDocument(pspdfDocument);
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            loadError = throwable;
                            // The password prompt is used only for a single URI, because it
                            // collects one password. A password failure among several documents
                            // shows the error cross instead.
                            passwordRequired = throwable instanceof PSPDFInvalidPasswordException && documentUris.size() == 1;
                            if (viewCreated) {
                                showLoadError();
                            }
                        }
                    }, new Action0() {
                        @Override
                        public void call() {
                            // Runs on completion of the URI load only, once the document arrived.
                            if (viewCreated) {
                                throbber.setVisibility(View.GONE);
                            }
                        }
                    });
        }
    }

    /**
     * Display error screen.
     */
    /* package */ final void showLoadError() {
        if (passwordRequired) {
            // In case the user already entered a password and it is still failing, we should give feedback by shaking the password view.
            if (passwordField.getVisibility() == View.VISIBLE) {
                Animation shake = AnimationUtils.loadAnimation(getActivity(), R.anim.pspdf__shake_view);
                passwordField.startAnimation(shake);
            }

            throbber.setVisibility(View.INVISIBLE);
            documentView.setVisibility(View.INVISIBLE);
            passwordField.setVisibility(View.VISIBLE);
            passwordField.requestFocus();
            inputMethodManager.showSoftInput(passwordField, InputMethodManager.SHOW_IMPLICIT);
            passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                    // IME actions can arrive with a null event, so the Done action and a hardware
                    // Enter key are checked separately.
                    if (((actionId == EditorInfo.IME_ACTION_DONE)) || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                        // The typed password replaces the whole list with one entry. This is
                        // enough because the prompt appears only for a single document.
                        passwords = new ArrayList<>();
                        passwords.add(passwordField.getText().toString());
                        // The document view was hidden for the prompt and must be visible again
                        // before showDocument runs.
                        documentView.setVisibility(View.VISIBLE);
                        loadDocument();
                        return true;
                    }
                    return false;
                }
            });
        } else {
            throbber.setVisibility(View.INVISIBLE);
            errorCross.setVisibility(View.VISIBLE);

            if (documentListener != null) {
                documentListener.onDocumentLoadFailed(loadError);
            }
            PdfLog.logErrorThrowable("PSPDFKit", loadError, "Failed to open document.");
        }
    }

    /**
     * Display the PDF.
     */
    /* package */ final void showDocument(PSPDFDocument document) {
        // Assume the document is already opened.
        documentView.setDocument(document);
        // note: it is important to do this after setDocument() has been called
        // because otherwise it will be set to the initial page number
        documentView.setPage(displayedPage);
        // remove possibly visible throbber
        throbber.setVisibility(View.GONE);
        // Hide the prompt and keyboard in case this load followed a password retry.
        passwordField.setVisibility(View.GONE);
        inputMethodManager.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);

        if (documentListener != null) {
            documentListener.onDocumentLoaded(document);
        }
    }

    //endregion

    //region Activity Delegation.

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        final Activity activity = getActivity();
        if (activity != null && FrameworkGlobals.getBitmapCache(activity) != null) {
            // The cache is cleared only if one exists for this activity.
            BitmapCache.clearAll();
        }
    }

    //endregion

    //region Listener implementation.

    /**
     * Sets the document listener.
     */
    public void setDocumentListener(@Nullable DocumentListener documentListener) {
        this.documentListener = documentListener;
    }

    /**
     * Get the PSPDFDocument object used.
     */
    @Nullable
    public PSPDFDocument getDocument() {
        return document;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drop the listener so callbacks after detach do not reach the old activity.
        documentListener = null;
    }

    /**
     * Returns the event bus of the currently displayed document view.
     *
     * @throws IllegalStateException if called before onCreateView
     */
    public EventBus getEventBus() {
        // The event bus belongs to the view, so it exists only while the view does.
        if (documentView == null) {
            throw new IllegalStateException("getEventBus() must be called after views are created.");
        }

        return documentView.getEventBus();
    }

    //endregion

    //region public API

    /**
     * Gets the current page index or -1 if not available.
     */
    public int getPage() {
        // -1 means there is no view yet or it was destroyed.
        return documentView == null ? -1 : documentView.getPage();
    }

    /**
     * Sets the current page index. It will update the internal DocumentView
     * once there is one, setPage can be called even when the document is not loaded yet. It will just store the
     * page index in that case and will automatically show that page once the document loads.
     *
     * @throws IllegalArgumentException if setting page that is out of range of the document page indexes
     */
    public void setPage(int page) {
        displayedPage = page; // need to cache the page number in case we're called before loading the document

        if (document != null) {
            // The range is checked only once a document exists. Before that, any value is stored
            // and applied by showDocument. For a 5-page document, 0 to 4 are valid and 5 throws.
            if (page < 0 || page > document.getPageCount() - 1) {
                throw new IllegalArgumentException("Invalid page - valid page indexes are [0, " + (document.getPageCount() - 1) + "]");
            }
            if (documentView != null) {
                documentView.setPage(page);
            }
        }
    }

    /**
     * @deprecated Use {@link #setPage(int)} instead.
     */
    @Deprecated
    public void setDisplayedPage(int page) {
        setPage(page);
    }

    /**
     * Use this method to set a custom data source to be used with this view,
     * instead of supplying files.
     */
    public void setCustomPdfSource(DataProvider customPdfSource) {
        dataProvider = customPdfSource;

        // rootLayout is set only between onCreateView and onDestroyView. Before a view exists,
        // onCreateView starts the load. Since loadDocument prefers URIs, the new provider is used
        // only when no URIs were given.
        if (rootLayout != null) {
            if (document != null) {
                document.close();
                document = null;
            }

            loadDocument();
        }
    }

    /**
     * Set background color for the fragment view.
     */
    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        if (rootLayout != null) {
            rootLayout.setBackgroundColor(backgroundColor);
        }
    }

    //endregion

    //region DocumentListener implementation.

    @Override
    public void onDocumentLoaded(@NonNull PSPDFDocument document) {
        // Re-applies the stored page through setPage, so it is range-checked against the loaded
        // document.
        setPage(displayedPage);
    }

    @Override
    public void onDocumentLoadFailed(Throwable throwable) {

    }

    @Override
    public boolean onPageClick(@NonNull PSPDFDocument document, int page, @Nullable MotionEvent clickEvent, @Nullable PointF pagePosition, @Nullable Annotation clickedAnnotation) {
        // With no listener set, the click is reported as true.
        return documentListener == null || documentListener.onPageClick(document, page, clickEvent, pagePosition, clickedAnnotation);
    }

    @Override
    public boolean onDocumentClick() {
        // With no listener set, the click is reported as true.
        return documentListener == null || documentListener.onDocumentClick();
    }

    @Override
    public void onPageChanged(@NonNull PSPDFDocument document, int page) {
        if (documentListener != null) {
            documentListener.onPageChanged(document, page);
        }
    }

    //endregion

    //region TextSelection

    @Nullable
    private TextSelectionListener textSelectionListener;

    /**
     * Sets the text selection callback.
     */
    public void setTextSelectionListener(@Nullable TextSelectionListener textSelectionListener) {
        this.textSelectionListener = textSelectionListener;
        if (documentView != null) {
            documentView.setTextSelectionListener(textSelectionListener);
        }
    }

    /**
     * Gets the currently selected text by the user.
     * <p>
     * Returns an empty string when the document view has not been created yet.
     *
     * @return a non-null string describing what the user has selected
     */
    @NonNull
    public String getSelectedText() {
        return documentView == null ? "" : documentView.getSelectedText();
    }

    /**
     * Finishes the user text selection.
     */
    public void clearTextSelection() {
        if (documentView != null) {
            documentView.endTextSelection();
        }
    }

    //endregion

    //region base class API

    /**
     * Get the current PDF Page to Screen transformation matrix. You can use the result to transform
     * coordinates on a PDF Page into an equivalent absolute position where the point is located on screen.
     * <p>
     * The matrix is transient, therefore statefully caching the result is not recommended.
     *
     * @param pageIndex the page index to get the transformation for
     * @param out       the matrix to write the result into, or {@code null} to create a new one
     * @return the calculated transformation or {@code null} if no view for the given page is currently shown
     */
    @Nullable
    public Matrix getPageToScreenTransformation(@IntRange(from = 0) int pageIndex, @Nullable Matrix out) {
        DocumentView view = this.documentView;
        if (view == null) {
            return null;
        }

        // get the page view on the relevant page
        final int viewCount = view.getChildCount();
        for (int j = 0; j < viewCount; j++) {
            // Every child of the document view is treated as a page view.
            final PDFInternalPageView internalPageView = (PDFInternalPageView) view.getChildAt(j);

            // The page number can be null for a page view without a page. equals compares the
            // boxed value with the index.
            if (internalPageView.getPageNumber() != null && internalPageView.getPageNumber().equals(pageIndex)) {
                // calculate the current transformation
                if (out == null) {
                    out = new Matrix();
                }
                // With no transformation yet, only the translation and view matrix are applied on
                // top of what out already holds.
                if (internalPageView.state != null) {
                    out.set(internalPageView.state.pageToViewMatrix);
                    out.postConcat(internalPageView.state.zoomMatrix);
                }
                // Order is page matrix, then view matrix, then the child's offset minus scroll,
                // then the document view's own matrix. For a child at top 1200 with scrollY 1000,
                // the page is shifted down by 200.
                out.postTranslate(
                        -view.getScrollX() + internalPageView.getLeft(),
                        -view.getScrollY() + internalPageView.getTop());
                out.postConcat(view.getMatrix());

                return out;
            }
        }

        return null;
    }

    //endregion


}
