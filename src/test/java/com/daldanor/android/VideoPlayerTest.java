/*
 * Tests the video player started from a product's file list, the `TestApp` helpers that open
 * screens, click items and wait on conditions, and Robolectric shadows of `VideoView`,
 * `MediaPlayer`, dialogs and toasts. Each test reaches a player either through the product screen
 * or by starting it with a file id. It then reads which URI the `VideoView` was given. Because the
 * shadowed view never prepares or fails by itself, the tests fire the listeners the player
 * registered and check the player's reaction: starting playback, switching source, showing a
 * message or finishing. `settle` runs after every test, including a failed one.
 */
package com.daldanor.android;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.widget.Switch;
import android.widget.VideoView;

import com.daldanor.android.models.File;
import com.daldanor.android.models.Product;
import com.daldanor.android.product.ProductActivity;
import com.daldanor.android.video.VideoPlayerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.IOException;

import static com.daldanor.android.TestApp.ANNS;
import static com.daldanor.android.TestApp.ANN;
import static com.daldanor.android.TestApp.API;
import static com.daldanor.android.TestApp.await;
import static com.daldanor.android.TestApp.click;
import static com.daldanor.android.TestApp.file;
import static com.daldanor.android.TestApp.library;
import static com.daldanor.android.TestApp.list;
import static com.daldanor.android.TestApp.next;
import static com.daldanor.android.TestApp.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The video player opened from a product's file list: a downloaded file, the HLS stream and its
 * fallbacks. VideoView preparing or failing is played through Robolectric's shadow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUpNavigation.class)
public class VideoPlayerTest {

    /**
     * Id of the product's video file, given to `file()` for its stored record and to `player()` as
     * the `"id"` extra.
     */
    private static final String DUSK = "pf-dusk-mp4";

    @After
    public void settle() {
        TestApp.settle();
    }

    /**
     * Shadow of the player's `VideoView`, where the URI the player chose and the prepared and
     * error listeners it registered can be read and called.
     */
    private static ShadowVideoView video(VideoPlayerActivity player) {
        return shadowOf((VideoView) player.findViewById(R.id.video_view));
    }

    /**
     * Takes the path a user takes, from the product screen to a tap on the file. The wait is
     * needed because the player sets its source after the activity is up, so right after `next()`
     * the URI can still be null.
     */
    private static VideoPlayerActivity playerFromTheList() {
        ProductActivity product = open("Harbour at Dusk");
        click(list(product), "Harbour at Dusk");
        VideoPlayerActivity player = next(VideoPlayerActivity.class);
        await("a source", () -> video(player).getVideoURIString() != null);
        return player;
    }

    /**
     * Starts the player directly with a file id in the `"id"` extra; `setup()` drives the activity
     * through its start-up callbacks before it is returned.
     */
    private static VideoPlayerActivity player(String fileId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class).putExtra("id", fileId);
        return Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
    }

    @Test
    public void playsADownloadedFile() throws IOException {
        // Turning the offline switch on starts the file's download, and `finishDownload` completes
        // it, so the record has a local URI that the player should prefer.
        ProductActivity product = open("Harbour at Dusk");
        ((Switch) product.findViewById(R.id.offline_switch)).setChecked(true);
        await("the download", () -> file(DUSK).isDownloading());
        TestApp.finishDownload(file(DUSK).getDownloadId());
        click(list(product), "Harbour at Dusk");
        VideoPlayerActivity player = next(VideoPlayerActivity.class);

        assertEquals(file(DUSK).getUri().toString(), video(player).getVideoURIString());
        // The progress dialog is expected to stay up until the video is prepared.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // The VideoView's player, prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setDataSource(player, file(DUSK).getUri());
        mediaPlayer.prepare();
        // The shadowed view does not prepare by itself, so the test calls the player's own
        // listener with a prepared `MediaPlayer`. The listener must both dismiss the dialog and
        // start that player.
        video(player).getOnPreparedListener().onPrepared(mediaPlayer);
        assertFalse(progress.isShowing());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(mediaPlayer).getState());
    }

    @Test
    public void playsTheHlsPlaylistFromTheStreamingUrl() {
        assertEquals(API.baseUrl() + "/hls/st-dusk-5e0a93/harbour-at-dusk.m3u8", video(playerFromTheList()).getVideoURIString());
    }

    @Test
    public void fallsBackToTheDownloadUrlAndGoesBackWithAMessageWhenNothingPlays() {
        VideoPlayerActivity player = playerFromTheList();
        // The first failure is on the HLS URL, so the player moves on to the file's download URL.
        video(player).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals(file(DUSK).getDownloadUrl(), video(player).getVideoURIString());

        // A second failure leaves no source to try, so the player shows a message and finishes.
        video(player).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals("The video could not be played.", ShadowToast.getTextOfLatestToast());
        assertTrue(player.isFinishing());
        // Back to the product's own screen.
        Intent up = TestApp.up(player);
        assertEquals(ProductActivity.class.getName(), up.getComponent().getClassName());
        assertEquals(Product.findByExternalId("rd-dusk-c3e872").getId().longValue(), up.getLongExtra("id", -1));
    }

    @Test
    public void withoutAStreamingUrlItPlaysTheDownloadUrlAndWithNeitherItGoesBack() {
        library(ANN, ANNS);
        File dusk = file(DUSK);
        // A stream the server no longer knows, and no download URL to fall back on.
        String stream = dusk.getStreamingUrl();
        // Only the stream's id inside the URL is replaced, so the URL keeps its form but names
        // nothing.
        dusk.setStreamingUrl(stream.replace("st-dusk-5e0a93", "st-gone"));
        String download = dusk.getDownloadUrl();
        dusk.setDownloadUrl(null);
        dusk.save();
        // No error listener is fired here: the player is expected to find the stream unusable on
        // its own and finish before setting any source.
        VideoPlayerActivity player = player(DUSK);
        // The message arrives asynchronously; a count of exactly 1 holds because no other toast
        // was shown earlier in this test.
        await("the message", () -> ShadowToast.shownToastCount() == 1);
        assertEquals("This video cannot be streamed.", ShadowToast.getTextOfLatestToast());
        assertTrue(player.isFinishing());

        // A stream that fails to play, again with no download URL to fall back on.
        dusk.setStreamingUrl(stream);
        dusk.save();
        // Same file with its working stream restored; the download URL is still null, so one
        // playback error is enough to close the player.
        VideoPlayerActivity hls = player(DUSK);
        await("a source", () -> video(hls).getVideoURIString() != null);
        video(hls).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals("The video could not be played.", ShadowToast.getTextOfLatestToast());
        assertTrue(hls.isFinishing());

        // An mp4 counts as streamable without a streaming URL, and plays from its download URL.
        dusk.setStreamingUrl("");
        dusk.setDownloadUrl(download);
        dusk.save();
        // With the download URL restored, the player plays it even though no streaming URL is set.
        assertEquals(download, video(player(DUSK)).getVideoURIString());
        // An id that names no file closes the player.
        assertTrue(player("pf-gone").isFinishing());
    }
}
