/*
 * Main screen built on PlayerActivity: it picks the mini-bar layout, shows the main menu fragment,
 * starts SetupService and watches external storage. When storage is shared, unmounted or removed,
 * the receiver sends a stop action to PlayerService so playback ends. The receiver is registered
 * in onCreate and unregistered in onDestroy. Back collapses an expanded sliding panel before
 * falling through to the default behaviour.
 */
package com.ixlefen.music_player01.activity;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.ixlefen.music_player01.fragment.MainMenuFragment;
import com.ixlefen.music_player01.loader.SetupService;
import com.ixlefen.music_player01.media.player.PlayerService;
import com.ixlefen.music_player01.settings.PlayerSettings;
import com.google.android.gms.logs.Logger;
import com.musicplayerdo.vnm.R;

public class MainActivity extends PlayerActivity {

    @Override
    public void onBackPressed() {
        // slidingPanel comes from the superclass and is checked for null before use.
        if (slidingPanel != null && slidingPanel.isExpanded()) {
            slidingPanel.collapsePane();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the value is already in place when PlayerActivity's
        // onCreate runs.
        layoutResId = PlayerSettings.getMiniBarLayout(this);

        super.onCreate(savedInstanceState);

        Logger.c(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_SHARED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);

        // Media mount broadcasts carry a file URI as data, so without this scheme the filter would
        // not match them.
        filter.addDataScheme(ContentResolver.SCHEME_FILE);
        filter.setPriority(Integer.MAX_VALUE);

        registerReceiver(mediaReceiver, filter);

        FragmentManager fm = getSupportFragmentManager();

        // After recreation the fragment manager restores the earlier fragment, so a new menu is
        // added only when the container is empty.
        if (fm.findFragmentById(R.id.main) == null) {
            fm.beginTransaction().add(R.id.main, new MainMenuFragment()).commit();
        }

        // Started on each creation of this activity, including recreation after a configuration
        // change.
        startService(new Intent(this, SetupService.class));
    }

    private BroadcastReceiver mediaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                // EXT storage mounted
            } else if (action.equals(Intent.ACTION_MEDIA_SHARED)
                    || action.equals(Intent.ACTION_MEDIA_UNMOUNTED)
                    || action.equals(Intent.ACTION_MEDIA_REMOVED)) {
                // Storage shared, unmounted or removed can no longer be read, so playback is
                // stopped through the service.
                startService(new Intent(context, PlayerService.class)
                        .setAction("com.tricode.com.emoji.music_player01.stop"));
                Log.i("mSDCardReceiver", "SD Card unmounted");
            } else if (action.equals(Intent.ACTION_MEDIA_SCANNER_STARTED)) {

            } else if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {

            } else if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
                // SD Card is going to be unmounted
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy, matching the registerReceiver call in onCreate.
        unregisterReceiver(mediaReceiver);
        super.onDestroy();
    }
}
