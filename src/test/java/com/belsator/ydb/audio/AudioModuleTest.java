/*
 * Checks that asking for the system notification sound creates exactly one media player and leaves
 * it started, using Robolectric's shadow media player and audio manager.
 */
package com.belsator.ydb.audio;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.media.AudioManager;
import android.media.RingtoneManager;
import com.belsator.ydb.ReactTestSupport;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioModuleTest {
    @Test
    public void playsTheDefaultNotificationSound() {
        // MediaInfo(500, 0) registers a 500 ms clip with no preparation delay for the default
        // notification URI.
        Application app = RuntimeEnvironment.getApplication();
        // the device's notification sound, as the host's media player knows it, at an audible volume
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)), new ShadowMediaPlayer.MediaInfo(500, 0));
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // The listener records every shadow player created from here on, so the count covers only
        // players the module makes.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        AudioModule module = ReactTestSupport.module(
                ReactTestSupport.reactContext(app, new ReactTestSupport.Events()), "Audio");
        // State is checked right after the call, so playback must have started before it returns.
        module.playSystemNotificationSound();
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
    }
}
