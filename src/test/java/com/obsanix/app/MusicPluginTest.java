package com.obsanix.app;

import static com.obsanix.app.Page.data;
import static com.obsanix.app.Page.error;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.provider.Settings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class MusicPluginTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private void grantAccess() {
        Settings.Secure.putString(context.getContentResolver(), "enabled_notification_listeners",
            new ComponentName(context, VybaNotifListener.class).flattenToString());
    }

    /** A media session of another app, as the device's MediaSessionManager lists it. */
    private MediaController session(String pkg, int state, String title) {
        MediaController c = new MediaController(context, new MediaSession(context, pkg).getSessionToken());
        shadowOf(c).setPackageName(pkg);
        shadowOf(c).setPlaybackState(new PlaybackState.Builder().setState(state, 0, 1f).build());
        shadowOf(c).setMetadata(new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, title)
            .putString(MediaMetadata.METADATA_KEY_ARTIST, title + " artist").build());
        shadowOf((MediaSessionManager) context.getSystemService(Context.MEDIA_SESSION_SERVICE)).addController(c);
        return c;
    }

    private void install(String pkg, String... categories) {
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        for (String c : categories) filter.addCategory(c);
        pm.addIntentFilterForActivity(main, filter);
    }

    @Test
    public void nowNeedsTheGrantAndPrefersThePlayingSession() throws Exception {
        Page page = Page.start();
        session("com.gaana", PlaybackState.STATE_PAUSED, "Paused song");
        MediaController spotify = session("com.spotify.music", PlaybackState.STATE_PLAYING, "Song");
        JSONObject now = data(page.call("VybaMusic", "now", "{}"));
        assertFalse(now.getBoolean("access"));
        assertEquals(35, now.getInt("sdk"));
        assertFalse(now.has("app"));

        grantAccess();
        now = data(page.call("VybaMusic", "now", "{}"));
        assertTrue(now.getBoolean("access"));
        assertEquals("com.spotify.music", now.getString("app"));
        assertEquals("Song", now.getString("title"));
        assertEquals("Song artist", now.getString("artist"));
        assertTrue(now.getBoolean("playing"));

        // With nothing playing, the first session counts.
        shadowOf(spotify).setPlaybackState(new PlaybackState.Builder().setState(PlaybackState.STATE_PAUSED, 0, 1f).build());
        now = data(page.call("VybaMusic", "now", "{}"));
        assertEquals("com.gaana", now.getString("app"));
        assertFalse(now.getBoolean("playing"));
    }

    @Test
    public void controlReachesTheSessionAndRejectsWithoutOne() throws Exception {
        Page page = Page.start();
        assertEquals("NO_SESSION", error(page.call("VybaMusic", "control", "{\"action\":\"next\"}")).getString("message"));

        grantAccess();
        MediaController c = session("com.spotify.music", PlaybackState.STATE_PLAYING, "Song");
        String[][] cases = {{"next", "" + PlaybackState.ACTION_SKIP_TO_NEXT}, {"prev", "" + PlaybackState.ACTION_SKIP_TO_PREVIOUS},
            {"play", "" + PlaybackState.ACTION_PLAY}, {"pause", "" + PlaybackState.ACTION_PAUSE}, {"toggle", "" + PlaybackState.ACTION_PAUSE}};
        for (String[] k : cases) {
            data(page.call("VybaMusic", "control", "{\"action\":\"" + k[0] + "\"}"));
            assertEquals(k[0], Long.parseLong(k[1]), shadowOf(c.getTransportControls()).getLastPerformedAction());
        }
        shadowOf(c).setPlaybackState(new PlaybackState.Builder().setState(PlaybackState.STATE_PAUSED, 0, 1f).build());
        data(page.call("VybaMusic", "control", "{\"action\":\"toggle\"}"));
        assertEquals(PlaybackState.ACTION_PLAY, shadowOf(c.getTransportControls()).getLastPerformedAction());
    }

    @Test
    public void appsListsCuratedAppsInOrderThenOtherMusicApps() throws Exception {
        Page page = Page.start();
        install("com.amazon.mp3", Intent.CATEGORY_LAUNCHER);
        install("com.spotify.music", Intent.CATEGORY_LAUNCHER, Intent.CATEGORY_APP_MUSIC);
        install("org.example.player", Intent.CATEGORY_LAUNCHER, Intent.CATEGORY_APP_MUSIC);
        install("org.example.notes", Intent.CATEGORY_LAUNCHER);
        install(context.getPackageName(), Intent.CATEGORY_APP_MUSIC);
        JSONArray apps = data(page.call("VybaMusic", "apps", "{}")).getJSONArray("apps");
        assertEquals(3, apps.length());
        assertEquals("Spotify", apps.getJSONObject(0).getString("name"));
        assertEquals("com.spotify.music", apps.getJSONObject(0).getString("pkg"));
        assertEquals("Amazon Music", apps.getJSONObject(1).getString("name"));
        assertEquals("org.example.player", apps.getJSONObject(2).getString("pkg"));
    }

    @Test
    public void openAccessShowsTheListenerSettings() throws Exception {
        Page page = Page.start();
        data(page.call("VybaMusic", "openAccess", "{}"));
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(page.activity).getNextStartedActivity().getAction());
    }

    @Test
    public void openAppLaunchesInstalledAppsOnly() throws Exception {
        Page page = Page.start();
        install("com.gaana", Intent.CATEGORY_LAUNCHER);
        data(page.call("VybaMusic", "openApp", "{\"pkg\":\"com.gaana\"}"));
        assertEquals("com.gaana", shadowOf(page.activity).getNextStartedActivity().getComponent().getPackageName());
        assertEquals("NOT_INSTALLED", error(page.call("VybaMusic", "openApp", "{\"pkg\":\"com.wynk\"}")).getString("message"));
        assertEquals("NOT_INSTALLED", error(page.call("VybaMusic", "openApp", "{}")).getString("message"));
    }
}
