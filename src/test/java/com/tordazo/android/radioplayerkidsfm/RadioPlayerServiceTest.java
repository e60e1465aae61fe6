/*
 * Tests RadioPlayerService through the running app. They cover its foreground notification, the
 * HTTPS API's answers, and the player commands, reading ExoPlayer state through
 * RadioPlayerApplication's static accessors. The stream played is STREAM_URL on the station. One
 * test calls onPrepared directly with a Robolectric MediaPlayer.
 */
package com.tordazo.android.radioplayerkidsfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.media.MediaPlayer;

import com.google.android.exoplayer2.SimpleExoPlayer;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class RadioPlayerServiceTest extends RunningApp {

    /**
     * Answers are compared with the app's string resources, so the tests follow any change to
     * those texts.
     */
    private String text(int id) {
        return service.getString(id);
    }

    /** Runs the clock until the player is READY, and stops it there: the stream would end a step later. */
    private static void waitUntilReady() throws InterruptedException {
        // The loop runs at most 5000 one-millisecond steps. It stops on the first step where the
        // preparing value is 2, the value that get_preparing reports once the player is ready.
        for (int i = 0; i < 5000 && RadioPlayerApplication.getExoPlayerPreparing() != 2; i++) {
            run(1);
        }
    }

    /** Opens the stream of the downloaded config through the API, and waits until it is READY. */
    private void openAndWaitUntilReady() throws Exception {
        // The stream URL comes from the downloaded config, so it must be loaded before
        // /player/open.
        run(300);
        assertEquals(text(R.string.response_ok), get("/player/open"));
        waitUntilReady();
    }

    @Test
    public void runsInForegroundWithNotificationThatOpensTheActivity() {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(text(R.string.notification_title), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(text(R.string.notification_text), notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.mipmap.ic_launcher, notification.getSmallIcon().getResId());
        assertEquals(FullscreenActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertNotNull(service.getSystemService(NotificationManager.class)
                .getNotificationChannel(text(R.string.notification_channel_id)));

        SimpleExoPlayer player = RadioPlayerApplication.getExoPlayer();
        // Creating a second service leaves RadioPlayerApplication holding the same player
        // instance.
        Robolectric.setupService(RadioPlayerService.class);
        assertSame(player, RadioPlayerApplication.getExoPlayer());
    }

    @Test
    public void unknownPathAnswersDefaultValueWithCorsHeader() throws Exception {
        // request is used instead of get because the test also needs the response headers.
        HttpsURLConnection answer = request("/anything");
        assertEquals(text(R.string.httpd_response_default_value), new String(answer.getInputStream().readAllBytes()));
        assertEquals(text(R.string.httpd_header_cors_value), answer.getHeaderField(text(R.string.httpd_header_cors_key)));
    }

    @Test
    public void openPlaysTheConfiguredStream() throws Exception {
        openAndWaitUntilReady();
        SimpleExoPlayer player = RadioPlayerApplication.getExoPlayer();
        assertEquals(STREAM_URL, player.getCurrentMediaItem().playbackProperties.uri.toString());
        assertTrue(player.isPlaying());
    }

    @Test
    public void openWithoutStreamUrlAnswersError() {
        // An empty JSON object carries no stream URL, so the command is expected to answer
        // response_error.
        assertEquals(text(R.string.response_error), service.playerCommand("/player/open", new JSONObject()));
    }

    @Test
    public void preparingIsZeroUntilReadyThenTwo() throws Exception {
        assertEquals("0", get("/player/get_preparing"));
        run(300);
        get("/player/open");
        // get runs the main looper but not the clock, so right after open the value is still 0.
        assertEquals("0", get("/player/get_preparing"));
        waitUntilReady();
        assertEquals("2", get("/player/get_preparing"));
    }

    @Test
    public void pauseNeedsAPlayingPreparedPlayer() throws Exception {
        assertEquals(text(R.string.response_not_prepared), get("/player/pause"));
        openAndWaitUntilReady();
        assertEquals(text(R.string.response_ok), get("/player/pause"));
        assertFalse(RadioPlayerApplication.getExoPlayer().getPlayWhenReady());
        // After the first pause, playWhenReady is false, so a second pause answers not_playing.
        assertEquals(text(R.string.response_not_playing), get("/player/pause"));
    }

    @Test
    public void resumeNeedsAPreparedPlayer() throws Exception {
        assertEquals(text(R.string.response_not_prepared), get("/player/resume"));
        openAndWaitUntilReady();
        // The player is paused directly rather than through the API, so only resume is checked
        // here.
        RadioPlayerApplication.getExoPlayer().setPlayWhenReady(false);
        assertEquals(text(R.string.response_ok), get("/player/resume"));
        assertTrue(RadioPlayerApplication.getExoPlayer().getPlayWhenReady());
    }

    @Test
    public void unknownPlayerCommandIsUndefined() throws Exception {
        assertEquals(text(R.string.api_undefined), get("/player/anything-else"));
    }

    @Test
    public void preparedMediaPlayerLoopsAndStarts() throws Exception {
        DataSource source = DataSource.toDataSource("radio");
        // Robolectric's MediaPlayer shadow only prepares data sources registered with
        // addMediaInfo.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo());
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setDataSource("radio");
        mediaPlayer.prepare();

        // Called as a prepared listener would be, after prepare has succeeded.
        service.onPrepared(mediaPlayer);

        assertEquals(100.0f, shadowOf(mediaPlayer).getLeftVolume(), 0);
        assertTrue(mediaPlayer.isLooping());
        assertTrue(mediaPlayer.isPlaying());
        // The MediaPlayer uses the same value 2 for prepared as the ExoPlayer does.
        assertEquals(2, RadioPlayerApplication.getMediaPlayerPreparing());
    }
}
