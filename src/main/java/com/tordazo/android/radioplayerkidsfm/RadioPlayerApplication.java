/*
 * Holds process-wide static references shared by the activity, the service and the HTTP handling:
 * the current FullscreenActivity, the single RadioPlayerService, the ExoPlayer, and a MediaPlayer
 * with its preparing code. The activity registers itself in onCreate. The service registers itself
 * and the player in its first onCreate. Each getter returns null until its setter has run.
 */
package com.tordazo.android.radioplayerkidsfm;

import android.app.Application;
import android.media.MediaPlayer;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

public class RadioPlayerApplication extends Application {
    private static FullscreenActivity fullscreenActivity;
    private static RadioPlayerService radioPlayerService;
    private static MediaPlayer mediaPlayer;
    /**
     * Holds the MediaPlayer state as 0 or 2: playerOpen stores 0 and onPrepared stores 2. HTTP
     * readiness comes from getExoPlayerPreparing instead.
     */
    private static int mediaPlayerPreparing=0;

    private static SimpleExoPlayer exoPlayer;

    public static FullscreenActivity getActivity() {
        return fullscreenActivity;
    }
    public static void setActivity(FullscreenActivity activity) {
        fullscreenActivity = activity;
    }
    public static void setService(RadioPlayerService service) {
        radioPlayerService = service;
    }
    public static RadioPlayerService getService() {
        return radioPlayerService;
    }

    public static void setMediaPlayer(MediaPlayer mp) {
        mediaPlayer=mp;
    }
    public static MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }
    public static void setMediaPlayerPreparing(int value) {
        mediaPlayerPreparing=value;
    }
    public static int getMediaPlayerPreparing() {
        return mediaPlayerPreparing;
    }

    public static void setExoPlayer(SimpleExoPlayer ep)
    {
        exoPlayer = ep;
    }
    public static SimpleExoPlayer getExoPlayer() {
        return exoPlayer;
    }
    /**
     * Maps the ExoPlayer state to the codes sent over HTTP: STATE_READY gives 2, and every other
     * state gives 0. setExoPlayer must have run first.
     */
    public static int getExoPlayerPreparing() {
        if (exoPlayer.getPlaybackState()==Player.STATE_READY)
        { //ready
            return 2;
        } else { //undefined state or buffering the stream
            return 0;
        }
    }

}
