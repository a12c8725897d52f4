/*
 * Plays one File, found by the "id" intent extra, in a VideoView with a controller whose Back key
 * finishes the activity. A downloaded file plays from its local URI. Otherwise, on KitKat or later
 * with a streaming URL, an HLS playlist URL is fetched and played, and on error it falls back to
 * the download URL. With no usable source it returns to the owner's product screen. The file
 * field, set once in onCreate, is shared by the callbacks, the error handlers and goBackToProduct.
 */
package com.daldanor.android.video;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.daldanor.android.R;
import com.daldanor.android.Utils;
import com.daldanor.android.models.File;
import com.daldanor.android.network.DaldanorService;
import com.daldanor.android.network.json.StreamingUrlResponse;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class VideoPlayerActivity extends Activity implements MediaPlayer.OnErrorListener  {
    /**
     * Below this API level the HLS branch is skipped, so playback needs a download URL or the
     * screen goes back to the product.
     */
    private static final int HLS_SDK_VERSION = Build.VERSION_CODES.KITKAT;

    /**
     * Null until ButterKnife.inject in onCreate fills it from the layout.
     */
    @InjectView(R.id.video_view) VideoView videoView;
    /**
     * Set in onCreate; the streaming callbacks, playProgressiveStreamingVideo and goBackToProduct
     * all read it later.
     */
    private File file;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video_player);
        // Must follow setContentView, because injection looks the view up in the layout it sets.
        ButterKnife.inject(this);

        // Passing this activity as the context satisfies the controller's cast to Activity when
        // Back is pressed.
        MediaController mediaController = new DaldanorMediaController(this);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);

        String id = getIntent().getStringExtra("id");
        file = File.findByExternalId(id);
        // Logged before the null check, so a missing file is logged as null.
        Crashlytics.log("VideoPlayerActivity: Playing " + file);
        // Without such a file there is nothing to play and no product to go back to.
        if (file == null) {
            finish();
            return;
        }
        FlurryAgent.logEvent("Product_File_Action_Watching_Video", file.getFlurryParams());

        // A local copy wins over any network source.
        if (file.isDownloaded()) {
            startVideoView(file.getUri().toString());
        } else if (Build.VERSION.SDK_INT >= HLS_SDK_VERSION && file.getStreamingUrl() != null && file.getStreamingUrl().length() > 0) {
            // Asynchronous, so onCreate returns first and one of the callbacks below later starts
            // playback or leaves the screen.
            DaldanorService.DALDANOR.getStreamingUrl(
                    file.getToken(),
                    file.getExternalId(),
                    new Callback<StreamingUrlResponse>() {
                        @Override
                        public void success(StreamingUrlResponse streamingUrlResponse, Response response) {
                            // Set before playback starts, so a failed HLS stream falls back to the
                            // download URL, when there is one, instead of ending the activity.
                            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                                @Override
                                public boolean onError(MediaPlayer mp, int what, int extra) {
                                    Utils.log("VideoView hls error", what, extra);
                                    if (file.getDownloadUrl() == null) {
                                        goBackToProduct(getResources().getString(R.string.error_streaming_video));
                                    } else {
                                        playProgressiveStreamingVideo();
                                    }
                                    return true;
                                }
                            });
                            // Plays the playlist URL returned by the service, not the file's
                            // stored streaming URL.
                            startVideoView(streamingUrlResponse.getPlaylistUrl());
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            Utils.log("Failed to get streaming url", error);
                            Crashlytics.log("Failed to get streaming url");
                            Crashlytics.logException(error);
                            // Without a download URL there is nothing to fall back to.
                            if (file.getDownloadUrl() == null) {
                                goBackToProduct(getResources().getString(R.string.video_cannot_be_streamed));
                            } else {
                                playProgressiveStreamingVideo();
                            }
                        }
                    }
            );
        } else if (file.getDownloadUrl() == null) {
            // Reached on devices below KitKat, or when the streaming URL is null or empty, and
            // there is no download URL.
            goBackToProduct(getResources().getString(R.string.cannot_stream_video_below));
        } else {
            playProgressiveStreamingVideo();
        }
    }

    /**
     * Shows a progress dialog, sets the source, and starts playback only once the player reports
     * that it is prepared, hiding the dialog at that point.
     */
    public void startVideoView(String uri) {
        Utils.showProgressDialog(this);
        videoView.setVideoURI(Uri.parse(uri));
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                Utils.hideProgressDialog();
                mediaPlayer.start();
            }
        });
    }

    @Override
    protected void onStop() {
        // Hides the dialog if the user leaves before the video was prepared.
        Utils.hideProgressDialog();
        super.onStop();
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_video_player, menu);
		return true;
	}

    /**
     * Replaces any HLS error listener with this activity, so an error on the download URL goes
     * back to the product instead of retrying.
     */
    public void playProgressiveStreamingVideo() {
        videoView.setOnErrorListener(this);
        startVideoView(file.getDownloadUrl());
    }

    /**
     * Returning true marks the error as handled, so VideoView skips its own error dialog.
     */
    @Override
    public boolean onError(MediaPlayer player, int errorCode, int extraCode) {
        Utils.log("VideoView error", errorCode, extraCode);
        Crashlytics.logException(new Exception("VideoView streaming? error"));
        goBackToProduct(getResources().getString(R.string.error_streaming_video));
        return true;
    }

    /**
     * Shows the message, then navigates up. file is never null here, because onCreate returns
     * early when it is.
     */
    private void goBackToProduct(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        // The product screen of the file's owner, with the extras that screen reads.
        navigateUpTo(file.getOwnerLaunchIntent(this));
    }
}
