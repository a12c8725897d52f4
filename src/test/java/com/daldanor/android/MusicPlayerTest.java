/*
 * Plays tracks of a stored product through the player activity and MusicPlayerService, with
 * Robolectric's ShadowMediaPlayer acting as the device player. A test opens the product screen,
 * downloads some tracks, taps one, then builds the activity from its started intent and the
 * service from its start intent by hand, because Robolectric only records those starts. A create
 * listener keeps the shadow of the newest media player in a field, so assertions always read the
 * player the service made last. The service controller is kept as well, so that the @After hook
 * can destroy it before TestApp settles.
 */
package com.daldanor.android;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.daldanor.android.audio.MusicPlayerActivity;
import com.daldanor.android.audio.MusicPlayerService;
import com.daldanor.android.models.File;
import com.daldanor.android.product.ProductActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import static com.daldanor.android.TestApp.await;
import static com.daldanor.android.TestApp.click;
import static com.daldanor.android.TestApp.download;
import static com.daldanor.android.TestApp.file;
import static com.daldanor.android.TestApp.list;
import static com.daldanor.android.TestApp.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The music player: the activity opened from a product's file list, its fragment and the player
 * service, with the device's media player played by Robolectric's shadow (every source lasts
 * 2:05 and prepares at once).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUpNavigation.class)
public class MusicPlayerTest {

    /**
     * Replaced on every player creation, so after a release and re-creation it points at the new
     * player.
     */
    private ShadowMediaPlayer mediaPlayer;
    /**
     * Set by play or by a test, and null when no service was built, hence the check in
     * stopService.
     */
    private ServiceController<MusicPlayerService> service;

    @Before
    public void mediaPlayer() {
        // Every source reports a duration of 125000 ms, shown as 2:05, and a preparation delay of
        // 0 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(125000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mediaPlayer = shadow);
    }

    @After
    public void stopService() {
        // The service is destroyed first so that its player is released before the shared state is
        // settled.
        if (service != null) service.destroy();
        TestApp.settle();
    }

    /** The player screen for a track tapped in the list, and the service it starts. */
    private ActivityController<MusicPlayerActivity> play(ProductActivity product, String name) {
        // Tapping the row makes the product screen start both the player activity and the service.
        click(list(product), name);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<MusicPlayerActivity> player = Robolectric.buildActivity(MusicPlayerActivity.class, intent).setup();
        Intent start;
        // Other services may also be started, so start intents are skipped until one names
        // MusicPlayerService. If none is queued, getNextStartedService returns null and the loop
        // throws.
        do {
            start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!start.getComponent().getClassName().equals(MusicPlayerService.class.getName()));
        // startCommand(0, 1) delivers the start intent with flags 0 and start id 1. Idling the
        // looper then lets the service's posted work prepare and start the track.
        service = Robolectric.buildService(MusicPlayerService.class, start).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        return player;
    }

    private static String text(MusicPlayerActivity player, int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    private static boolean playing(MusicPlayerActivity player) {
        // Both buttons are checked, so a screen showing both of them, or neither, does not count
        // as playing.
        return player.findViewById(R.id.pause_button).isShown() && !player.findViewById(R.id.play_button).isShown();
    }

    @Test
    public void playPauseNextPreviousSeekAndTheNotification() throws IOException {
        ProductActivity product = open("Harbour Songs");
        // Only the first track is downloaded; the second stays undownloaded and has to stream.
        download(product, "01 Morning Tide", "pf-songs-1");
        MusicPlayerActivity player = play(product, "01 Morning Tide").get();

        assertEquals(ShadowMediaPlayer.State.STARTED, mediaPlayer.getState());
        assertEquals("01 Morning Tide", text(player, R.id.song_title));
        // The screen joins album and band with an en dash, while the notification below uses a
        // plain hyphen.
        assertEquals("Harbour Songs \u2013 The Quay Band", text(player, R.id.author_album));
        assertEquals("0:00", text(player, R.id.time_played));
        assertEquals("2:05", text(player, R.id.total_time));
        assertTrue(playing(player));
        // The foreground notification is posted asynchronously, so the test waits for it.
        await("the notification", () -> shadowOf(service.get()).getLastForegroundNotification() != null);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("01 Morning Tide", shadowOf(notification).getContentTitle());
        assertEquals("Harbour Songs - The Quay Band", shadowOf(notification).getContentText());
        // Tapping the notification reopens the player on the same track, named by its external id
        // in the id extra.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MusicPlayerActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("pf-songs-1", opens.getStringExtra("id"));

        player.findViewById(R.id.pause_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(ShadowMediaPlayer.State.PAUSED, mediaPlayer.getState());
        assertFalse(playing(player));
        // Pausing takes the service out of the foreground state.
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        player.findViewById(R.id.play_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(ShadowMediaPlayer.State.STARTED, mediaPlayer.getState());

        // The next track streams from its download URL; after it the notes are skipped and the list wraps.
        player.findViewById(R.id.next_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("02 Harbour Lights", text(player, R.id.song_title));
        // The second track is not downloaded, so its source is a URL ending in the product's
        // redirect id and the file's external id.
        assertTrue(mediaPlayer.getSourceUri().toString().endsWith("/files/rd-songs-61b5aa/pf-songs-2"));
        player.findViewById(R.id.next_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("01 Morning Tide", text(player, R.id.song_title));
        // Previous from the first track wraps back to the last audio track, again skipping the
        // notes.
        player.findViewById(R.id.previous_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("02 Harbour Lights", text(player, R.id.song_title));

        // A drag on the seek bar seeks; after 5 s previous restarts the track.
        SeekBar seekBar = (SeekBar) player.findViewById(R.id.time_seekbar);
        // fromUser true marks the change as a drag. 61000 ms is shown as 1:01 once 200 ms of
        // delayed main-looper work has run.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals("1:01", text(player, R.id.time_played));
        // At 61 s, past the 5 s limit, previous restarts the current track instead of going back:
        // the title stays the same and the time returns to 0:00.
        player.findViewById(R.id.previous_button).performClick();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals("02 Harbour Lights", text(player, R.id.song_title));
        assertEquals("0:00", text(player, R.id.time_played));
        assertTrue(playing(player));

        // A finished track goes on to the next one.
        mediaPlayer.invokeCompletionListener();
        ShadowLooper.idleMainLooper();
        assertEquals("01 Morning Tide", text(player, R.id.song_title));

        // A client that binds and unbinds releases the player; a track chosen later gets a new one.
        mediaPlayer.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        // Binding and then unbinding leaves the service with no clients, and it releases the
        // player.
        service.bind().unbind();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        // The service has to create a new player for this track. The create listener then replaces
        // mediaPlayer, so STARTED refers to the new one.
        MusicPlayerService.playSong(player, "pf-songs-2");
        ShadowLooper.idleMainLooper();
        assertEquals(ShadowMediaPlayer.State.STARTED, mediaPlayer.getState());
    }

    @Test
    public void anotherTrackIsOnlyPreparedAndOneThatCannotBeOpenedIsNot() throws IOException {
        ProductActivity product = open("Harbour Songs");
        download(product, "01 Morning Tide", "pf-songs-1");
        MusicPlayerActivity player = play(product, "01 Morning Tide").get();
        player.findViewById(R.id.pause_button).performClick();
        // preparePlayer loads a track without playing it: the title changes but the player stays
        // PREPARED.
        MusicPlayerService.preparePlayer(player, "pf-songs-2");
        ShadowLooper.idleMainLooper();
        assertEquals("02 Harbour Lights", text(player, R.id.song_title));
        assertEquals(ShadowMediaPlayer.State.PREPARED, mediaPlayer.getState());

        // Setting the first track's local file as a source now throws IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(player, file("pf-songs-1").getUri()), new IOException());
        // With ASSERT on, any prepare or start after the failed source would fail the test.
        // Instead the player stays IDLE while the title shows the chosen track.
        mediaPlayer.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        player.findViewById(R.id.next_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("01 Morning Tide", text(player, R.id.song_title));
        assertEquals(ShadowMediaPlayer.State.IDLE, mediaPlayer.getState());
    }

    @Test
    public void aCallPausesTheTrackLeavingThenReleasesItAndUpGoesToTheProduct() throws IOException {
        ProductActivity product = open("Harbour Songs");
        download(product, "02 Harbour Lights", "pf-songs-2");
        ActivityController<MusicPlayerActivity> player = play(product, "02 Harbour Lights");

        player.get().onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
        Intent up = TestApp.up(player.get());
        // The up intent targets the product screen and carries the flag for a product reached
        // through its redirect id.
        assertEquals(ProductActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(up.getBooleanExtra("is_url_redirect", false));

        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // The service requested audio focus when it started, so the listener is taken from that
        // last request.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        // A transient loss pauses the track and abandons focus with this same listener.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(ShadowMediaPlayer.State.PAUSED, mediaPlayer.getState());
        assertSame(focus, shadowOf(audio).getLastAbandonedAudioFocusListener());
        // Regaining focus resumes the track.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(ShadowMediaPlayer.State.STARTED, mediaPlayer.getState());
        // A permanent loss stops playback, and the screen then shows the play button.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        ShadowLooper.idleMainLooper();
        assertFalse(playing(player.get()));

        // Leaving the screen while paused stops the service, and its player ends in the END state.
        player.pause().stop().destroy();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(ShadowMediaPlayer.State.END, mediaPlayer.getState());
    }

    @Test
    public void anUnknownTrackClosesThePlayerAndStopsTheService() {
        // No stored file has this id. The activity finishes during setup but still starts the
        // service with the id, and the service then stops itself.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MusicPlayerActivity.class).putExtra("id", "pf-gone");
        assertTrue(Robolectric.buildActivity(MusicPlayerActivity.class, intent).setup().get().isFinishing());
        service = Robolectric.buildService(MusicPlayerService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();

        // A track whose product is gone takes the same way.
        File orphan = new File();
        orphan.setExternalId("pf-orphan");
        orphan.setName("Orphan.wav");
        orphan.setFiletype("wav");
        orphan.setOwnerIsProduct(true);
        // Owner id 999 matches no stored product.
        orphan.setOwnerIdentifier("999");
        orphan.safeSave();
        // The same intent object is reused with its id extra replaced.
        assertTrue(Robolectric.buildActivity(MusicPlayerActivity.class, intent.putExtra("id", "pf-orphan")).setup().get().isFinishing());
        service = Robolectric.buildService(MusicPlayerService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // So does a player opened without a track when the service names an unknown one.
        MusicPlayerActivity blank = Robolectric.buildActivity(MusicPlayerActivity.class, intent.putExtra("id", (String) null)).setup().get();
        // The local broadcast carries the current track's id and its duration in ms.
        LocalBroadcastManager.getInstance(blank).sendBroadcast(new Intent("music-ui-update").putExtra("id", "pf-gone").putExtra("duration", 1000));
        ShadowLooper.idleMainLooper();
        assertTrue(blank.isFinishing());
    }
}
