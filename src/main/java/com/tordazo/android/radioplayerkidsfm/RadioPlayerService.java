/*
 * Foreground service that owns the audio player and the local HTTPS control server. onCreate does
 * setup only while no service is registered in RadioPlayerApplication: it posts the notification,
 * builds one ExoPlayer, and starts RadioPlayerHttpd with a key store from the app assets. The
 * activity binds, gets this instance through RadioPlayerBinder and calls setHttpActivityHandler.
 * After that, HTTP requests reach playerCommand, which maps URI prefixes to open, pause, resume
 * and a readiness query on the shared ExoPlayer. Each command returns a string resource, which
 * becomes the HTTP body.
 */
package com.tordazo.android.radioplayerkidsfm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.nanohttpd.protocols.http.NanoHTTPD;

@SuppressWarnings("deprecation")
public class RadioPlayerService extends Service implements MediaPlayer.OnPreparedListener {

    /**
     * Created in createWebServer during onCreate; setHttpActivityHandler relies on it existing.
     */
    private RadioPlayerHttpd mWebServer;

    private IBinder mBinder = new RadioPlayerBinder();
    /**
     * Loaded in createWebServer from an asset. If loading throws, the error is only printed and
     * the server is still made secure with whatever was set.
     */
    private KeyStore keyStore = null;
    private KeyManagerFactory keyManagerFactory;
    private Notification notification = null;

    public RadioPlayerService()
    {
        super();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The static slot is set by the first instance, so only that instance builds the
        // notification, player and server.
        if (RadioPlayerApplication.getService()==null) {
            RadioPlayerApplication.setService(this);

            createNotification();
            createMediaPlayer();
            createWebServer();
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        Log.v("RadioPlayerService","in onBind");

        return mBinder;
    }

    @Override
    public void onRebind(Intent intent)
    {
        Log.v("RadioPlayerService","in onRebind");
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        Log.v("RadioPlayerService","in onUnbind");
        // true: onRebind is called when clients bind again
        return true;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Log.v("RadioPlayerService","in onDestroy");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // not restarted by the system if its process is killed
        return START_NOT_STICKY;
    }

    public class RadioPlayerBinder extends Binder {
        RadioPlayerService getService() { // return this instance so clients can call public methods
            return RadioPlayerService.this;
        }
    }

    /**
     * Must follow onCreate, which creates mWebServer; requests cannot be routed to the activity
     * until this has run.
     */
    public void setHttpActivityHandler(final FullscreenActivity activity, final Handler handler) {
        mWebServer.setActivityHandler(activity, handler);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // MediaPlayer callback: starts looped playback and records code 2 in
        // RadioPlayerApplication.
        mp.setVolume(100.0f,100.0f);

        mp.setLooping(true);
        mp.start();
        RadioPlayerApplication.setMediaPlayerPreparing(2);

    }

    public String playerOpen(JSONObject jsonConfig) {
        // A config without the stream-URL key returns the error response before the player is
        // touched.
        String streamUrl="";

        try {
            streamUrl = jsonConfig.getString(getString(R.string.config_stream_url));
        } catch (JSONException e) {
            return getString(R.string.response_error);
        }

        // The stream is fetched over HTTP with this user agent and played as a single progressive
        // source.
        String userAgent = Util.getUserAgent(this, getString(R.string.stream_user_agent));
        Uri uri = Uri.parse(streamUrl);

        //Produces DataSource instances through which media data is loaded.
        DefaultBandwidthMeter bandwidthMeter =new DefaultBandwidthMeter();
        DefaultHttpDataSourceFactory httpDataSourceFactory = new DefaultHttpDataSourceFactory(userAgent, bandwidthMeter);
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, bandwidthMeter,httpDataSourceFactory);

        //Produces Extractor instances for parsing the media data.
        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();

        //This is the MediaSource representing the media to be played.
        ProgressiveMediaSource audioSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).createMediaSource(uri);

        //Prepare the player with the source.
        RadioPlayerApplication.getExoPlayer().prepare(audioSource);
        // Playback starts by itself once ExoPlayer is ready. The method answers ok at once without
        // waiting, so the page polls get_preparing until it reads "2".
        RadioPlayerApplication.getExoPlayer().setPlayWhenReady(true);

        // Resets only the MediaPlayer code; readiness reported over HTTP comes from the ExoPlayer
        // state.
        RadioPlayerApplication.setMediaPlayerPreparing(0);
        return getString(R.string.response_ok);
    }

    public String playerPause() {
        // Checks run in order: a buffering player answers not_prepared, and a ready but paused
        // player answers not_playing.
        if (!playerIsPrepared())
            return getString(R.string.response_not_prepared);
        if (!playerIsPlaying())
            return getString(R.string.response_not_playing);

        RadioPlayerApplication.getExoPlayer().setPlayWhenReady(false);

        return getString(R.string.response_ok);
    }

    public String playerStart() {
        if (!playerIsPrepared())
            return getString(R.string.response_not_prepared);

        // Only readiness is required; resuming a player that is already playing just sets the flag
        // again and answers ok.
        RadioPlayerApplication.getExoPlayer().setPlayWhenReady(true);

        return getString(R.string.response_ok);
    }

    public String playerGetPreparing() {
        // Answers "2" when ExoPlayer is ready and "0" in every other state.
        return String.valueOf(RadioPlayerApplication.getExoPlayerPreparing());
    }

    public boolean playerIsPrepared() {
        return RadioPlayerApplication.getExoPlayerPreparing() == 2;
    }

    public boolean playerIsPlaying() {

        // ExoPlayer reports playing only when it is ready, has play-when-ready set and playback is
        // not suppressed.
        return RadioPlayerApplication.getExoPlayer().isPlaying();
    }

    public String playerCommand(String uri, JSONObject jsonConfig) {
        String resp = getString(R.string.api_undefined);
        // Prefixes are tested in this order and the first match wins; a URI matching none answers
        // the api_undefined string.
        if (uri.startsWith(getString(R.string.api_player_pause))) {
            return playerPause();
        } else if (uri.startsWith(getString(R.string.api_player_resume))) {
            return playerStart();
        } else if (uri.startsWith(getString(R.string.api_player_get_preparing))) {
            return playerGetPreparing();
        } else if (uri.startsWith(getString(R.string.api_player_open))) {
            return playerOpen(jsonConfig);
        }
        return resp;
    }

    /* Notification */
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(getString(R.string.notification_channel_id), getString(R.string.notification_channel_name), importance);

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    private void createNotification(){
        createNotificationChannel();
        // Posts the notification and makes this a foreground service under id 1; a foreground id
        // must be non-zero.
        startForeground(1,getMyActivityNotification(getString(R.string.notification_title),getString(R.string.notification_text)));
    }

    /* CreateMediaPlayer */
    private void createMediaPlayer(){
        // Keeps a single ExoPlayer per process; it is built from the application context so it
        // does not hold on to this service.
        if (RadioPlayerApplication.getExoPlayer()==null)
        {
            SimpleExoPlayer exoPlayer = new SimpleExoPlayer.Builder(this.getApplicationContext()).build();
            RadioPlayerApplication.setExoPlayer(exoPlayer);
        }
    }

    /* Create WebServer */
    private void createWebServer(){
        // Stops any earlier server before creating a new one.
        if (mWebServer != null) {
            mWebServer.closeAllConnections();
            mWebServer.stop();
        }
        mWebServer = new RadioPlayerHttpd();
        try {
            // Uses the platform's default key store type; the asset name and password both come
            // from string resources.
            keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            InputStream keyStoreStream = getBaseContext().getAssets().open(getString(R.string.keystore_name));
            keyStore.load(keyStoreStream, getString(R.string.keystore_password).toCharArray());

            keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(keyStore, getString(R.string.keystore_password).toCharArray());
        } catch (KeyStoreException | CertificateException | IOException | NoSuchAlgorithmException | UnrecoverableKeyException e) {
            e.printStackTrace();
        }

        try {
            mWebServer.makeSecure(NanoHTTPD.makeSSLSocketFactory(keyStore, keyManagerFactory), null);
            // The 5000 ms socket read timeout applies to each connection, and false runs the
            // server on a non-daemon thread. A start failure is only printed, and the service
            // keeps running without a server.
            mWebServer.start(5000, false);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private Notification getMyActivityNotification(String title,String text){
        // The PendingIntent to launch our activity if the user selects
        // this notification

        Intent notificationIntent = new Intent(this, FullscreenActivity.class);

        // Request code 0 and flags 0; tapping the notification opens FullscreenActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(this,
                0, notificationIntent,
                0);

        notification = new NotificationCompat.Builder(this,getString(R.string.notification_channel_id))

                // Set the title, text, and icon
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.mipmap.ic_launcher)

                // Set the intent that will fire when the user taps the notification.
                .setContentIntent(contentIntent)
                .build();

        return notification;
    }
}
