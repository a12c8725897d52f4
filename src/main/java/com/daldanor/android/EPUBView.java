package com.daldanor.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.daldanor.android.models.ConsumptionEvent;
import com.daldanor.android.models.File;

import java.io.IOException;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.epub.EpubReader;

public class EPUBView extends WebView {
  private static final int SWIPE_MIN_DISTANCE = 200;
  private static final int SWIPE_MAX_OFF_PATH = 100;
  private static final int SWIPE_THRESHOLD_VELOCITY = 100;
  /**
   * Computed once, when the class loads. Taps in the left or right fifth turn chapters.
   */
  private static final int SIDE_OF_SCREEN_LIMIT = Utils.getScreenWidth() / 5;
  private Book book;
  private int pageNumber;
  private String baseUrl;
  private String css;
  private String fragment;
  private File file;
  private String injectingJs;

  public EPUBView(Context context, AttributeSet attrs) {
    super(context, attrs);
    gestureDetector = new GestureDetector(context, gestureListener);
    setWebChromeClient(new WebChromeClient() {
      @Override
      public boolean onConsoleMessage(ConsoleMessage cm) {
        Utils.log(cm.message(), "Line: " + cm.lineNumber(), cm.sourceId());
        return true;
      }
    });
    setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean handled = false;
        // Only html links under the book's base are handled here. Returning false for other URLs
        // lets the WebView load them.
        if (url.startsWith(baseUrl) && (url.contains(".html") || url.contains(".htm"))) {
          for (int i = 0; i < book.getContents().size(); i++) {
            // The fragment is kept so that injectCss can scroll to it once the new page has
            // loaded.
            int fragmentIndex = url.lastIndexOf('#');
            if (fragmentIndex != -1) {
              fragment = url.substring(fragmentIndex);
              url = url.substring(0, fragmentIndex);
            }
            Resource r = book.getContents().get(i);
            // Content hrefs are relative to baseUrl, so the base is stripped before comparing.
            if (r.getHref().equals(url.replace(baseUrl, ""))) {
              pageNumber = i;
              loadPage();
              handled = true;
              break;
            }
          }
        }
        return handled;
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        // Runs after every load, because each chapter load replaces the document.
        injectCss();
      }


      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Utils.log("WebView Error", errorCode, description, failingUrl);
      }
    });
    setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    getSettings().setJavaScriptEnabled(true);
    // File URLs stay loadable for the unpacked book, but scripts in those pages may not read other
    // files or origins.
    getSettings().setAllowUniversalAccessFromFileURLs(false);
    getSettings().setAllowFileAccessFromFileURLs(false);
    getSettings().setAllowFileAccess(true);
  }

  private void injectCss() {
    // The style script is built once and reused for every page.
    if (injectingJs == null) {
      String css = "* { font-family: 'Libre Baskerville', serif; }";
      css += "img { max-width: 100% !important; }";
      css += "table { table-layout: fixed; display: block; }";
      css += "tr, tbody, td { max-width: 100%; display: block; }";
      css += "* { white-space: pre-wrap !important; word-wrap: break-word !important; }";

      injectingJs = "var head  = document.head || document.body;" +
              "var style  = document.createElement('style');" +
              "var css = \"" + css + "\";" +
              "style.appendChild(document.createTextNode(css));" +
              "head.appendChild(style);";
    }

    String scrollToJs = "";
    // A bare "#" has no id. The fragment is cleared after use so that later pages do not scroll.
    if (fragment != null && fragment.length() > 1) {
      // Escape the element id so it cannot break out of the JavaScript string literal
      String elementId = fragment.substring(1).replace("\\", "\\\\").replace("'", "\\'");
      scrollToJs = "var rect = document.getElementById('" + elementId + "').getBoundingClientRect();" +
              "window.scrollTo(0, rect.top);";
      fragment = null;
    }
    loadUrl("javascript:" + injectingJs + scrollToJs);
  }

  GestureDetector gestureDetector;
  GestureDetector.SimpleOnGestureListener gestureListener
          = new GestureDetector.SimpleOnGestureListener() {
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
      if (e.getX() < SIDE_OF_SCREEN_LIMIT) {
        previousChapter();
      } else if (e.getX() > Utils.getScreenWidth() - SIDE_OF_SCREEN_LIMIT) {
        nextChapter();
      }
      return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
      float deltaX = e2.getX() - e1.getX();
      float deltaY = e2.getY() - e1.getY();

      // A fling counts only when it is mostly horizontal: under 100 px of vertical drift, over 100
      // px/s and over 200 px of travel. Leftward goes forward.
      if ((Math.abs(deltaY) < SWIPE_MAX_OFF_PATH) && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
        if (-deltaX > SWIPE_MIN_DISTANCE) {
          nextChapter();
        } else if (deltaX > SWIPE_MIN_DISTANCE) {
          previousChapter();
        }
      }
      return false;
    }
  };

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Touches the detector does not consume still reach the WebView for scrolling.
    return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
  }

  private void previousChapter() {
    // Stays on the first chapter rather than going below index 0.
    if (pageNumber != 0) {
      pageNumber--;
      loadPage();
    }
  }

  private void nextChapter() {
    if (pageNumber != book.getContents().size() - 1) {
      pageNumber++;
      loadPage();
    }
  }

  /**
   * Loads the current chapter with the stylesheet placed before the first "</head>" and records
   * the section read. The stylesheet text is built on the first call only.
   */
  private void loadPage() {
    Resource resource = book.getContents().get(pageNumber);
    String html = Utils.textFromUri(baseUrl + resource.getHref());
    if (css == null) {
      css = "<link href='http://fonts.googleapis.com/css?family=Libre+Baskerville' rel='stylesheet' type='text/css'>";
      css += "<style>" + Utils.textFromAssetFile("epub_viewer/style.css") + "</style>";
    }

    loadDataWithBaseURL(baseUrl, html.replaceFirst("</head>", css + "</head>"), "text/html", "utf-8", null);
    ConsumptionEvent.fileConsumedNow(this.file, "location_read", resource.getId());
  }

  /**
   * Returns false when the EPUB cannot be read. baseUrl ends in the OPF's folder:
   * "OEBPS/content.opf" gives ".../OEBPS/", and an OPF at the root gives ".../".
   */
  public boolean setFile(File file) {
    boolean found = false;
    this.file = file;
    EpubReader epubReader = new EpubReader();
    try {
      net.sf.jazzlib.ZipFile zipFile = new net.sf.jazzlib.ZipFile(file.getPath());
      // jazzlib gives no entries (null) for a file that is not a zip archive; epublib then fails with an NPE.
      if (zipFile.entries() == null) throw new IOException("Not a zip archive: " + file.getPath());
      this.book = epubReader.readEpubLazy(zipFile, "UTF-8");
      String opfHref = book.getOpfResource().getHref();
      this.baseUrl = file.getEPUBUri().toString() + "/" + opfHref.substring(0, opfHref.lastIndexOf('/') + 1);
      pageNumber = 0;
      loadPage();
      ConsumptionEvent.fileConsumedNow(file, "read");
      found = true;
    } catch (IOException e) {
      Utils.log("EPUBViewerActivity: File not found", e);
    }
    return found;
  }
}
