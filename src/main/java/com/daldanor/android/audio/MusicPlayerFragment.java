/*
 * Shows the track named by the "id" argument and turns taps on its controls into "music-action"
 * local broadcasts that carry a MusicAction and a position in milliseconds. onCreateView looks the
 * track up through prepareSong and setSong, which fill file and fileContainer or finish the
 * activity, and it wires the controls only when both were found. While the fragment is started,
 * updateReceiver redraws it from "music-ui-update" broadcasts: it sets play/pause visibility, the
 * seek bar, the time labels and the title. It also records currentSongPosition, which the button
 * clicks send back to the service.
 */
package com.daldanor.android.audio;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.daldanor.android.R;
import com.daldanor.android.Utils;
import com.daldanor.android.models.File;
import com.daldanor.android.models.FileContainer;

public class MusicPlayerFragment extends Fragment {
    /**
     * Last position in ms taken from an update broadcast; the play, next, previous and pause
     * clicks send it as "progress".
     */
    private int currentSongPosition;
    /**
     * Duration last applied to the seek bar max and the total label, starting at 0; they are
     * rewritten only when an incoming duration differs from it.
     */
    private int currentSongDuration;
    private FileContainer fileContainer;
    private File file;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(
            R.layout.fragment_music_player, container, false);

        String id = getArguments().getString("id");
        prepareSong(rootView, id);
        // With a null id, or after setSong has finished the activity on an unknown track, the
        // layout is returned without cover or listeners.
        if (file == null || fileContainer == null) return rootView;

        Utils.loadCoverImage(fileContainer.getPreviewUrl(), (ImageView) rootView.findViewById(R.id.product_image));

        // Each click sends the position current at click time; the service reads "progress" only
        // for PLAY, where it seeks before starting.
        rootView.findViewById(R.id.play_button).setOnClickListener(makeBroadcastActionClickListener(MusicAction.PLAY));
        rootView.findViewById(R.id.next_button).setOnClickListener(makeBroadcastActionClickListener(MusicAction.NEXT));
        rootView.findViewById(R.id.previous_button).setOnClickListener(makeBroadcastActionClickListener(MusicAction.PREVIOUS));

        // Pause flips the buttons at once instead of waiting for the service's next update.
        rootView.findViewById(R.id.pause_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getView() returns null once the view is destroyed, so the click then does
                // nothing.
                View rootView = getView();

                if (rootView != null) {
                    rootView.findViewById(R.id.play_button).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.pause_button).setVisibility(View.INVISIBLE);
                    broadcastAction(MusicAction.PAUSE, currentSongPosition);
                }
            }
        });

        ((SeekBar) rootView.findViewById(R.id.time_seekbar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The receiver's own setProgress calls also reach this callback with fromUser
                // false; without the check every update would be sent back as a SEEK.
                if (fromUser) {
                    broadcastAction(MusicAction.SEEK, progress);
                }
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override public void onStopTrackingTouch(SeekBar seekBar) { }
        });
        
        return rootView;
    }

    private void prepareSong(View rootView, String id) {
        ((MusicPlayerActivity) getActivity()).setId(id);
        if (id != null) {
            setSong(rootView, id);
        }

        // A track that is not downloaded is streamed, so a progress dialog shows until the
        // receiver gets the first update that carries a duration.
        if (file != null && fileContainer != null && !file.isDownloaded()) {
            Utils.showProgressDialog(getActivity());
        }
    }

    private void setSong(View rootView, String id) {
        // On an unknown id, file becomes null and the activity closes.
        file = File.findByExternalId(id);
        if (file == null) {
            getActivity().finish();
            return;
        }
        fileContainer = file.getContainer();
        if (fileContainer == null) {
            Crashlytics.log("Product is null");
            getActivity().finish();
            return;
        }
        Crashlytics.log("MusicPlayFragment: Playing " + file);

        FlurryAgent.logEvent("Product_File_Action_Started_Listening", file.getFlurryParams());

        // Shows the pause button as if already playing; the next update corrects it from
        // "isPlaying".
        rootView.findViewById(R.id.play_button).setVisibility(View.INVISIBLE);
        rootView.findViewById(R.id.pause_button).setVisibility(View.VISIBLE);

        ((TextView) rootView.findViewById(R.id.song_title)).setText(file.getDisplayName());
        // Example: name "Live" and creator "Band" give "Live – Band" with an en dash; a null
        // creator leaves just "Live".
        String albumAuthor = fileContainer.getName();
        if (fileContainer.getCreatorName() != null) {
            albumAuthor += " \u2013 " + fileContainer.getCreatorName();
        }
        ((TextView) rootView.findViewById(R.id.author_album)).setText(albumAuthor);
    }

    /**
     * The listener reads currentSongPosition when clicked, not when created, so each click sends
     * the latest position.
     */
    private View.OnClickListener makeBroadcastActionClickListener(final MusicAction action) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                broadcastAction(action, currentSongPosition);
            }
        };
    }

    /**
     * A null progress leaves the extra out, but every caller here passes a value.
     */
    private void broadcastAction(MusicAction action, Integer progress) {
        Intent i = new Intent("music-action");
        i.putExtra("action", action);
        if (progress != null) {
            i.putExtra("progress", progress);
        }
        // The local broadcast stays in this process, where the service's actionReceiver handles
        // it.
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Updates reach the fragment only between onStart and onStop; onStop unregisters the same
        // receiver instance.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                updateReceiver,
                new IntentFilter("music-ui-update")
        );
    }

    @Override
    public void onStop() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateReceiver);
        super.onStop();
    }

    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            View rootView = getView();

            if (rootView != null) {
                String id = intent.getStringExtra("id");
                // -1 means the service is still preparing. broadcastDetails leaves out duration
                // and position until onPrepared. Only a track other than the one shown is loaded.
                int newSongDuration = intent.getIntExtra("duration", -1);
                // A missing flag counts as playing.
                boolean isPlaying = intent.getBooleanExtra("isPlaying", true);
                if (isPlaying) {
                    rootView.findViewById(R.id.play_button).setVisibility(View.INVISIBLE);
                    rootView.findViewById(R.id.pause_button).setVisibility(View.VISIBLE);
                } else {
                    rootView.findViewById(R.id.play_button).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.pause_button).setVisibility(View.INVISIBLE);
                }

                if (newSongDuration == -1) {
                    // While preparing, a track is loaded only if it differs from the one shown; a
                    // null id leaves file as it is.
                    if (file == null || !file.getExternalId().equals(id)) prepareSong(rootView, id);
                } else {
                    // Any update with a duration means the track is prepared, so the streaming
                    // dialog closes.
                    Utils.hideProgressDialog();
                    // A missing position counts as 0; a position of -1 leaves the seek bar, label
                    // and stored position untouched.
                    int progress = intent.getIntExtra("position", 0);

                    if (progress != -1) {
                        ((SeekBar) rootView.findViewById(R.id.time_seekbar)).setProgress(progress);
                        ((TextView) rootView.findViewById(R.id.time_played)).setText(Utils.millisecondsToDisplayTime(progress));
                        currentSongPosition = progress;

                        // Example: moving from a 180000 ms track to a 240000 ms one resets the max
                        // and label to 240000; a repeat of 180000 skips this block.
                        if (currentSongDuration != newSongDuration) {
                            currentSongDuration = newSongDuration;
                            TextView durationLabel = (TextView) rootView.findViewById(R.id.total_time);
                            durationLabel.setText(Utils.millisecondsToDisplayTime(currentSongDuration));
                            durationLabel.setVisibility(View.VISIBLE);
                            ((SeekBar) rootView.findViewById(R.id.time_seekbar)).setMax(currentSongDuration);
                        }
                    }

                    // Once prepared, a different track rebinds the labels; unlike the preparing
                    // branch, a null id is ignored here.
                    if (id != null && (file == null || !file.getExternalId().equals(id))) {
                        setSong(rootView, id);
                    }
                }
            }
        }
    };
}
