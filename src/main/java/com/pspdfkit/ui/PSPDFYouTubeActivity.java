/*
 * Plays a YouTube video in full screen from a URL given in the launching intent. On create it
 * reads an API key from the app's manifest meta-data under "youtube_api_key" and initializes the
 * player view with it. If the key cannot be read, the activity logs an error and closes. When the
 * player is ready, the options part of the URL decides whether the video loads and plays at once
 * or is only cued, and at what starting offset.
 */
package com.pspdfkit.ui;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.pspdfkit.R;
import com.pspdfkit.framework.utilities.PdfLog;
import com.pspdfkit.media.MediaLinkUtils;

public class PSPDFYouTubeActivity extends YouTubeBaseActivity implements YouTubePlayer.OnInitializedListener {
    /**
     * Intent key to pass the YouTube URL to play.
     */
    public static final String ARG_YOUTUBE_URL = "youtube_url";
    public static final String LOG_TAG = "PSPDFKit";

    YouTubePlayerView playerView;
    ProgressBar progressBar;

    MediaLinkUtils.VideoSettings videoSettings;

    private String youtubeUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pspdf__you_tube_activity);

        // May be null if the launcher omitted the extra; it is only read once the player has
        // initialized.
        youtubeUrl = getIntent().getStringExtra(ARG_YOUTUBE_URL);

        progressBar = (ProgressBar) this.findViewById(R.id.pspdf__youtube_progressbar);
        playerView = (YouTubePlayerView) this.findViewById(R.id.pspdf__youtube_player);

        try {
            // If the package info or its meta-data cannot be found, the activity logs the error and
            // closes.
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            if (bundle == null) {
                // Turns missing meta-data into the same error path as a missing package, so the
                // activity logs and closes.
                throw new PackageManager.NameNotFoundException();
            }
            String apiKey = bundle.getString("youtube_api_key");

            playerView.initialize(apiKey, this);
        } catch (PackageManager.NameNotFoundException e) {
            PdfLog.logErrorLevel(Log.ERROR, LOG_TAG, "YouTube API key not found in AndroidManifest.", new Object[0]);
            finish();
        }
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        // A restored player keeps its own video and position, so the video is loaded only on a
        // fresh start.
        if (!wasRestored) {
            String[] params = MediaLinkUtils.extractOptionsAndPath(youtubeUrl);

            String options = params[0];
            String videoUrl = params[1];

            videoSettings = MediaLinkUtils.getVideoSettingsFromOptions(options);

            Uri uri = Uri.parse(videoUrl);
            // Reads the video id from the "v" query parameter of the URL path.
            String videoId = uri.getQueryParameter("v");

            if (videoSettings.autoplay) {
                // The offset is in seconds and the player takes milliseconds, so an offset of 30
                // starts the video at 30000ms.
                player.loadVideo(videoId, videoSettings.offset * 1000);
            } else {
                player.cueVideo(videoId, videoSettings.offset * 1000);
            }
        }
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
        // The activity stays open after this message, showing its layout without a player.
        Toast.makeText(getApplicationContext(), "YouTubeAPI Initialization Failed.", Toast.LENGTH_SHORT).show();
    }
}
