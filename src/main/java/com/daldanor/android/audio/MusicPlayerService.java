/*
 * Plays the tracks of one FileContainer through a single MediaPlayer and reports state to the UI
 * as "music-ui-update" local broadcasts. A static instance lets activities hand a running service
 * new ids through playSong and preparePlayer; otherwise they start it with the id and a play flag.
 * setSong stores the container and index songNum, then prepare() loads the downloaded file or the
 * download URL asynchronously. onPrepared plays only when shouldPlay is set. Commands arrive as
 * "music-action" broadcasts; playing starts a 200 ms progress timer and a foreground notification,
 * and completion moves on to the next music track, wrapping at both ends.
 */
package com.daldanor.android.audio;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import com.daldanor.android.R;
import com.daldanor.android.Utils;
import com.daldanor.android.models.File;
import com.daldanor.android.models.FileContainer;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.IOException;

import javax.annotation.Nullable;

public class MusicPlayerService extends Service implements
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnCompletionListener {

    /**
     * Returned from onBind; getService gives in-process clients this instance.
     */
    private final IBinder playerBinder = new MusicPlayerBinder();
    /**
     * Null after stop() or onUnbind until createMediaPlayerIfNecessary builds a new one.
     */
    private MediaPlayer player;

    /**
     * Current track; getCurrentSong replaces it whenever its position no longer matches songNum.
     */
    private File song;

    public class MusicPlayerBinder extends Binder {
        MusicPlayerService getService() {
            return MusicPlayerService.this;
        }
    }

    /**
     * Index into fileContainer.getFiles(); moveToNextSong wraps it into 0 to size-1.
     */
    private int songNum;
    /**
     * Read in onPrepared: false only for a preparation requested through preparePlayer or a start
     * with play false, and onPrepared sets it back to true.
     */
    private boolean shouldPlay;

    private @Nullable FileContainer fileContainer;
    private AudioManager am;

    /**
     * True from prepare() until onPrepared, while the player has no valid duration;
     * broadcastDetails leaves duration and position out during that time.
     */
    private boolean isPreparing;

    @Nullable
    private static MusicPlayerService instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        createMediaPlayerIfNecessary();

        // Registered for the service's whole life; onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(actionReceiver, new IntentFilter("music-action"));
    }

    /**
     * stop() and onUnbind release the player and set it to null, so later playback calls
     * recreate it here first.
     */
    public void createMediaPlayerIfNecessary() {
        if (this.player == null) {
            this.player = new MediaPlayer();
            player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK); // prevent phone from sleeping while playing
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // The service itself receives the prepared, completion and error callbacks.
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Needs an intent with extras; START_NOT_STICKY keeps the system from restarting the
        // service with a null intent after killing it.
        Bundle extras = intent.getExtras();
        // A missing "play" extra counts as false.
        shouldPlay = extras.getBoolean("play");
        setSong(extras.getString("id"));
        Utils.logAllExtras(intent);

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(actionReceiver);
        stopForeground(true);
        instance = null;
        super.onDestroy();
    }

    /**
     * Resolves the track at songNum, using it as a list index; example: songNum 3 while song has
     * position 2 loads files.get(3). Without a container it pauses, stops the service if idle and
     * returns null.
     */
    private File getCurrentSong() {
        if (fileContainer == null) {
            pause();
            stopSelfIfNotPlaying();
            return null;
        } else {
            if (song.getPosition() != songNum) {
                song = fileContainer.getFiles().get(songNum);
            }
            return song;
        }
    }

    public void setSong(String id) {
        // The same track again only rebroadcasts if it is playing, or restarts it from 0 if not.
        if (fileContainer != null && getCurrentSong().getExternalId().equals(id)) {
            if (isPlaying()) {
                broadcastDetails();
            } else {
                play(0);
            }
        } else {
            // Stops the old timer so it no longer reports the previous track.
            stopProgressUpdateTimer();

            song = File.findByExternalId(id);
            // An unknown id or a track without container pauses and stops the service;
            // fileContainer keeps its earlier value.
            if (song == null || song.getContainer() == null) {
                pause();
                stopSelfIfNotPlaying();
            } else {
                fileContainer = song.getContainer();
                songNum = song.getPosition();

                prepare();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return playerBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning false means onRebind is not called for later binds.
        player.stop();
        player.release();
        player = null;
        return false;
    }

    public void prepare() {
        // Set before broadcastDetails so this broadcast carries only id and isPlaying, which the
        // fragment reads as still preparing.
        isPreparing = true;
        createMediaPlayerIfNecessary();
        broadcastDetails();
        // reset returns the player to idle, the only state that accepts a new data source,
        // whatever it was doing before.
        player.reset();
        try {
            // A downloaded track plays from its local Uri; otherwise the download URL is streamed.
            Uri uri = getCurrentSong().isDownloaded() ? getCurrentSong().getUri() :
                    Uri.parse(getCurrentSong().getDownloadUrl());
            player.setDataSource(getApplicationContext(), uri);
        } catch (IOException e) {
            Utils.log("MusicPlayerService: Error setting data source", e);
            e.printStackTrace();
            // Without a source the player cannot be prepared; it stays unprepared.
            return;
        }
        // onPrepared continues once loading is done.
        player.prepareAsync();
    }

    /**
     * position is in milliseconds. null resumes where the player stopped, as when
     * audio focus returns. Does nothing while already playing.
     */
    public void play(Integer position) {
        if (!isPlaying()) {
            createMediaPlayerIfNecessary();
            if (position != null) {
                player.seekTo(position);
            }
            player.start();
            // The notification is built off the main thread and puts the service in the
            // foreground.
            updateNotification();
            broadcastDetails();
            startNewProgressUpdateTimer();
        }
    }

    public void pause() {
        if (this.isPlaying()) {
            player.pause();
            broadcastDetails();
            // stopForeground(true) also removes the notification.
            stopForeground(true);
        }
    }

    public void next() {
        moveToNextSong(true);
    }

    public void previous() {
        // Example: at 7000 ms the track restarts from 0; at 3000 ms playback moves to the previous
        // track.
        if (player.getCurrentPosition() > 5000) {
            player.seekTo(0); // if > 5s, seek to 0s
            startNewProgressUpdateTimer();
            broadcastDetails();
        } else {
            moveToNextSong(false);
        }
    }

    /**
     * Steps one index at a time and wraps, skipping files that are not MUSIC. Example with 5
     * files: forward from 4 gives 5, wrapped to 0; backward from 0 gives -1, wrapped to 4.
     */
    public void moveToNextSong(boolean forward) {
        do {
            if (forward) {
                songNum++;
            } else {
                songNum--;
            }
            if (fileContainer == null) {
                pause();
                stopSelfIfNotPlaying();
                return;
            }
            if (songNum >= fileContainer.getFiles().size()) {
                songNum = 0;
            } else if (songNum < 0) {
                songNum = fileContainer.getFiles().size() - 1;
            }
        } while (getCurrentSong().getMediaType() != File.MediaType.MUSIC);

        stopProgressUpdateTimer();

        // prepare() resets the player and sends a preparing broadcast for the new track.
        player.stop();
        prepare();
    }

    private boolean isPlaying() {
        if (player == null) {
            return false;
        } else return player.isPlaying();
    }

    private void stop() {
        player.stop();
        player.release();
        player = null;
        // Later playback calls recreate the player through createMediaPlayerIfNecessary.
        stopProgressUpdateTimer();
        stopForeground(true);
    }

    private void seekTo(int progress) {
        // The timer restarts here because actionReceiver cancelled it before dispatching.
        player.seekTo(progress);
        startNewProgressUpdateTimer();
    }

    private void broadcastDetails() {
        Intent i = new Intent("music-ui-update");
        if (!isPreparing) {
            i.putExtra("duration", player.getDuration());
            i.putExtra("position", player.getCurrentPosition());
        }
        i.putExtra("isPlaying", isPlaying());
        // The id is always sent so the fragment can tell whether the track changed.
        i.putExtra("id", getCurrentSong().getExternalId());
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    private void broadcastProgress() {
        // A tick after the player is released ends the timer.
        if (player == null) {
            stopProgressUpdateTimer();
        } else {
            Intent i = new Intent("music-ui-update");
            i.putExtra("position", player.getCurrentPosition());
            i.putExtra("duration", player.getDuration());
            i.putExtra("isPlaying", isPlaying());
            i.putExtra("id", getCurrentSong().getExternalId());
            LocalBroadcastManager.getInstance(this).sendBroadcast(i);
        }
    }

    private CountDownTimer timer;

    private void startNewProgressUpdateTimer() {
        // Ticks every 200 ms for the track's duration, in place of any earlier timer.
        // broadcastProgress cancels it once the player has been released.
        stopProgressUpdateTimer();
        timer = new CountDownTimer(player.getDuration(), 200) {
            public void onTick(long millisUntilFinished) {
                broadcastProgress();
            }

            // Ticks stop after the duration; play, seek and previous start a new timer.
            public void onFinish() { }
        };
        timer.start();
    }

    /**
     * Safe to call repeatedly; a null timer is skipped.
     */
    private void stopProgressUpdateTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Wrapping in moveToNextSong makes the container play in a loop.
        next();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int i, int i2) {
        // Returning false leaves the error unhandled, so MediaPlayer then calls onCompletion,
        // which moves to the next track.
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        isPreparing = false;
        // With shouldPlay false the track stays loaded but paused; resetting it to true makes
        // later next, previous and completion steps play.
        if (shouldPlay) {
            pauseOtherMusic();
            play(0);
        }
        shouldPlay = true;
        // Sent after isPreparing is cleared, so it carries the duration that closes the fragment's
        // progress dialog.
        broadcastDetails();
    }

    private void pauseOtherMusic() {
        // Asks for lasting focus on the music stream; the returned result is ignored.
        am.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    private AudioManager.OnAudioFocusChangeListener audioFocusChangeListener =
            new AudioManager.OnAudioFocusChangeListener() {
                public void onAudioFocusChange(int focusChange) {
                    Utils.log("Focus changes", focusChange);

                    // Transient and permanent loss both pause and give focus back; regaining focus
                    // resumes from the current position through play(null).
                    if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                        pause();
                        am.abandonAudioFocus(this);
                    } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                        play(null);
                    }else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                        pause();
                        am.abandonAudioFocus(this);
                    }
                }
            };

    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every command first cancels the timer; play, seek and the restart case of previous
            // start a new one, while next gets one when the new track plays.
            stopProgressUpdateTimer();

            MusicAction action = (MusicAction) intent.getSerializableExtra("action");

            switch (action) {
                case PREVIOUS:
                    previous();
                    break;
                case PAUSE:
                    pause();
                    break;
                case PLAY:
                    pauseOtherMusic();
                    // Uses the position the fragment last knew, or 0 if the extra is missing.
                    play(intent.getIntExtra("progress", 0));
                    break;
                case NEXT:
                    next();
                    break;
                case SEEK:
                    seekTo(intent.getIntExtra("progress", 0));
                    break;
            }
        }
    };

    /**
     * A running service switches tracks directly; otherwise onStartCommand runs setSong with play
     * true.
     */
    public static void playSong(Activity context, String id) {
        if (MusicPlayerService.instance != null) {
            MusicPlayerService.instance.setSong(id);
        } else {
            startService(context, id, true);
        }
    }

    /**
     * onStartCommand reads these "id" and "play" extras.
     */
    private static void startService(Activity context, String id, boolean shouldPlay) {
        Intent musicIntent = new Intent(context, MusicPlayerService.class);
        musicIntent.putExtra("id", id);
        musicIntent.putExtra("play", shouldPlay);
        context.startService(musicIntent);
    }

    public static void preparePlayer(Activity context, String id) {
        if (MusicPlayerService.instance != null) {
            // A running service prepares another track without playing it, as a new service does,
            // and leaves its current track as it is.
            if (!MusicPlayerService.instance.getCurrentSong().getExternalId().equals(id)) {
                // Cleared before setSong so that onPrepared leaves the new track paused.
                MusicPlayerService.instance.shouldPlay = false;
                MusicPlayerService.instance.setSong(id);
            }
        } else {
            startService(context, id, false);
        }
    }

    public void updateNotification() {
        // Picasso's get() blocks while it loads the image, so the notification is built on a
        // background thread and posted in onPostExecute on the main thread.
        new AsyncTask<File, Void, Notification>() {
            @Override
            protected Notification doInBackground(File... files) {
                Context context = MusicPlayerService.this;
                PendingIntent pendingIntent;

                Intent notificationIntent = new Intent(
                        MusicPlayerService.this,
                        MusicPlayerActivity.class
                );
                // Tapping reopens the player on this track. CLEAR_TOP reuses an existing player
                // activity, and FLAG_UPDATE_CURRENT replaces the extras of an earlier pending
                // intent.
                notificationIntent.putExtra("id", song.getExternalId());
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                pendingIntent = PendingIntent.getActivity(
                        context,
                        0,
                        notificationIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );

                Notification.Builder builder = new Notification.Builder(MusicPlayerService.this);

                // 64 dp in pixels; example: density 2.0 gives 128.
                int imageSize = Math.round(64 * getResources().getDisplayMetrics().density);

                try {
                    RequestCreator rc;

                    // With no preview URL, a dark grey tile of the same size serves as the large
                    // icon.
                    if (fileContainer.getPreviewUrl() == null || fileContainer.getPreviewUrl().length() == 0) {
                        rc = Picasso.with(context)
                                .load(R.color.dark_grey)
                                .resize(imageSize, imageSize);
                    } else {
                        rc = Picasso.with(context)
                                .load(fileContainer.getPreviewUrl())
                                .resize(imageSize, imageSize)
                                .centerCrop();
                    }

                    builder.setContentIntent(pendingIntent)
                            .setTicker(song.getDisplayName())
                            .setOngoing(true)
                            .setContentTitle(song.getDisplayName())
                            .setContentText(fileContainer.getName() + " - " + fileContainer.getCreatorName())
                            .setSmallIcon(R.drawable.ic_icon)
                            .setLargeIcon(rc.get());
                } catch(IOException e) {
                    // On failure the notification is still built, without the texts and icons set
                    // inside the try.
                    Utils.log("Error getting notification image", e);
                }

                return builder.build();
            }

            protected void onPostExecute(Notification notification) {
                // The fixed id means each call replaces the same notification.
                startForeground(12345, notification);
            }
        }.execute(getCurrentSong());
    }

    public void stopSelfIfNotPlaying() {
        if (!isPlaying()) {
            stop();
            stopSelf();
            // Cleared at once so the static helpers start a new service rather than reach this
            // stopping one.
            instance = null;
        }
    }

    /**
     * Does nothing when no service is running.
     */
    public static void stopServiceIfNotPlaying() {
        if (instance != null) {
            instance.stopSelfIfNotPlaying();
        }
    }
}
