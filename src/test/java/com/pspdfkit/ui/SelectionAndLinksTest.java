package com.pspdfkit.ui;

import android.content.ClipboardManager;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.youtube.player.YouTubePlayerView;
import com.pspdfkit.R;
import com.pspdfkit.TestPdf;
import com.pspdfkit.media.MediaAssetsContentProvider;
import com.pspdfkit.media.MediaVideoView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Text selection (copy and speak) and the links of a page: web links, YouTube links and other media links.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectionAndLinksTest {

    /** A viewer activity that keeps the action mode the text selection starts. */
    public static class Host extends PSPDFActivity {
        ActionMode actionMode;

        @Override
        public void onActionModeStarted(ActionMode mode) {
            super.onActionModeStarted(mode);
            actionMode = mode;
        }

        @Override
        public void onActionModeFinished(ActionMode mode) {
            super.onActionModeFinished(mode);
            actionMode = null;
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private PSPDFActivity activity;
    private PSPDFFragment fragment;

    private void open(TestPdf pdf) throws IOException {
        File file = pdf.write(folder.newFile());
        activity = Viewer.start(file, Viewer.config().activity(Host.class).build());
        fragment = Viewer.show(activity, file);
    }

    /** Long-presses the first word of the page and returns the action mode of the selection. */
    private ActionMode selectFirstWord() {
        float[] word = Viewer.onPage(fragment, 0, TestPdf.TEXT_X + 4, TestPdf.TEXT_Y + 4);
        long down = SystemClock.uptimeMillis();
        Viewer.touch(fragment.documentView, MotionEvent.ACTION_DOWN, down, word[0], word[1]);
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        Viewer.touch(fragment.documentView, MotionEvent.ACTION_UP, down, word[0], word[1]);
        Viewer.settle(activity);
        assertNotNull("no action mode for the selection", ((Host) activity).actionMode);
        return ((Host) activity).actionMode;
    }

    /** Taps the middle of a link rectangle (PDF points) on the first page; returns the intent it started. */
    private Intent tapLink(float x, float y, float width, float height) {
        float[] link = Viewer.onPage(fragment, 0, x + width / 2, y + height / 2);
        Viewer.tap(fragment.documentView, link[0], link[1]);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("the link started nothing", intent);
        return intent;
    }

    @Test
    public void copyPutsTheSelectedTextOnTheClipboard() throws IOException {
        open(new TestPdf("Hello world"));
        ActionMode mode = selectFirstWord();

        assertTrue(mode.getMenu().performIdentifierAction(R.id.pspdf__menu_copy, 0));

        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Hello", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Copying ends the selection.
        Viewer.settle(activity);
        assertEquals("", fragment.getSelectedText());
        assertNull(((Host) activity).actionMode);
    }

    @Test
    public void speakSpeaksTheSelectedText() throws IOException {
        open(new TestPdf("Hello world"));
        ActionMode mode = selectFirstWord();

        assertTrue(mode.getMenu().performIdentifierAction(R.id.pspdf__menu_speak, 0));

        // The engine is created on a background thread, which waits for it to come up.
        Viewer.await(activity, "speech engine waiting for its initialisation", () -> {
            for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
                for (StackTraceElement frame : stack) {
                    if (frame.getClassName().endsWith("SpeechHolder") && frame.getMethodName().equals("getSpeech")) {
                        return true;
                    }
                }
            }
            return false;
        });
        TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(speech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        Viewer.await(activity, "text spoken and engine shut down", () -> shadowOf(speech).isShutdown());
        assertEquals("Hello", shadowOf(speech).getLastSpokenText());
    }

    @Test
    public void uriLinkOpensTheBrowserIntent() throws IOException {
        open(new TestPdf("Hello world").uriLink(0, 100, 300, 200, 100, "https://example.com/more"));

        Intent intent = tapLink(100, 300, 200, 100);

        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://example.com/more"), intent.getData());
    }

    @Test
    public void youTubeLinkOpensThePlayerWhichLoadsTheVideoAtItsOffset() throws IOException {
        open(new TestPdf("Hello world").uriLink(0, 100, 300, 200, 100,
                "pspdfkit://[autoplay=true,offset=30]youtube.com/watch?v=abc123"));

        Intent intent = tapLink(100, 300, 200, 100);
        assertEquals(PSPDFYouTubeActivity.class.getName(), intent.getComponent().getClassName());

        PSPDFYouTubeActivity player = Robolectric.buildActivity(PSPDFYouTubeActivity.class, intent).setup().get();
        YouTubePlayerView view = player.playerView;
        assertEquals("abc123", view.getVideoId());
        assertEquals(30000, view.getVideoStartTimeMillis());
        assertTrue(view.isVideoLoaded());
        assertEquals(View.GONE, player.progressBar.getVisibility());

        // An app whose manifest has no meta-data: the player closes.
        shadowOf(player.getPackageManager()).getInternalMutablePackageInfo(player.getPackageName()).applicationInfo.metaData = null;
        assertTrue(Robolectric.buildActivity(PSPDFYouTubeActivity.class, intent).setup().get().isFinishing());
    }

    @Test
    public void mediaLinkOpensTheMediaDialogWhichPlaysTheAppAssetAtItsOffset() throws Exception {
        open(new TestPdf("Hello world").uriLink(0, 100, 300, 200, 100,
                "pspdfkit://[autoplay=true,offset=5]localhost/videos/intro.mp4"));

        Intent intent = tapLink(100, 300, 200, 100);
        assertEquals(PSPDFMediaDialog.class.getName(), intent.getComponent().getClassName());

        PSPDFMediaDialog dialog = Robolectric.buildActivity(PSPDFMediaDialog.class, intent).setup().get();
        ShadowVideoView video = shadowOf((MediaVideoView) dialog.mediaView);
        // The video comes from the app's assets through the library's provider.
        Uri uri = Uri.parse(video.getVideoPath());
        assertEquals(Uri.parse("content://com.pspdfkit.media/videos/intro.mp4"), uri);
        try (ContentProviderClient provider = dialog.getContentResolver().acquireContentProviderClient(uri)) {
            assertTrue(provider.getLocalContentProvider() instanceof MediaAssetsContentProvider);
        }
        assertEquals(View.VISIBLE, dialog.progressBar.getVisibility());

        // Once the player is ready it seeks to the offset and, with autoplay, starts.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(dialog, uri), new ShadowMediaPlayer.MediaInfo(60000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(dialog, uri);
        player.prepare();
        video.getOnPreparedListener().onPrepared(player);
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, dialog.progressBar.getVisibility());
        assertEquals(5000, player.getCurrentPosition());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

        // A playback error closes the dialog.
        video.getOnErrorListener().onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertTrue(dialog.isFinishing());
    }
}
