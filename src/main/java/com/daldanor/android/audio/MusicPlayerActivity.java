/*
 * Shows the player screen for one track. On first creation it adds the player fragment with the
 * track id and asks the player service to play that track. The id field follows the track on
 * screen so that Up leads to the right owner's file list. Finishing the activity asks the service
 * to stop unless it is playing.
 */
package com.daldanor.android.audio;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

import com.daldanor.android.IntentExtraKey;
import com.daldanor.android.R;
import com.daldanor.android.models.File;

/**
 * Hosts MusicPlayerFragment for the track in the "id" extra. Started by File.open and by the player
 * service's notification. Leaving it releases a paused player; a playing one keeps going.
 */
public class MusicPlayerActivity extends Activity {

    /**
     * External id of the track on screen. The fragment updates it when the service moves on.
     */
    private String id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product);

        // After recreation this holds the launch track again until setId is called.
        id = getIntent().getStringExtra(IntentExtraKey.ID);

        // Only on first creation: after recreation the fragment manager restores the fragment,
        // and asking for the same track again would restart it from 0 when paused.
        if (savedInstanceState == null) {
            MusicPlayerFragment fragment = new MusicPlayerFragment();
            Bundle arguments = new Bundle();
            arguments.putString(IntentExtraKey.ID, id);
            fragment.setArguments(arguments);
            getFragmentManager().beginTransaction()
                    .add(R.id.container, fragment)
                    .commit();

            MusicPlayerService.playSong(this, id);
        }

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up goes to the file list of the current track's owner.
        if (item.getItemId() == android.R.id.home) {
            navigateUpTo(File.findByExternalId(id).getOwnerLaunchIntent(this));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // isFinishing tells leaving apart from a configuration change, so rotating the screen
        // never stops the service.
        if (isFinishing()) {
            MusicPlayerService.stopServiceIfNotPlaying();
        }
        super.onDestroy();
    }
}
