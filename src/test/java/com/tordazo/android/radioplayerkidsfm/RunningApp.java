package com.tordazo.android.radioplayerkidsfm;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import fi.iki.elonen.SimpleWebServer;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Duration;
import java.util.concurrent.FutureTask;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Launches the app as RadioPlayerHost does, with the stand-in station served on localhost:8000,
 * and calls its HTTPS API as the page does. Robolectric keeps static state and the server on
 * port 8888 across tests, so each test's app is taken down after it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RunningApp {
    static final String PAGE_URL = "http://localhost:8000/index.html";
    static final String STREAM_URL = "http://localhost:8000/radio.wav";
    static final String SHARE_TEXT = "Listen to the radio: http://localhost:8000/index.html";

    SimpleWebServer station;
    FullscreenActivity activity;
    RadioPlayerService service;

    @Before
    public void launchApp() throws Exception {
        station = serve(new File("stubs/station"));
        activity = RadioPlayerHost.launch();
        service = RadioPlayerApplication.getService();
    }

    @After
    public void stopApp() throws Exception {
        Field webServer = RadioPlayerService.class.getDeclaredField("mWebServer");
        webServer.setAccessible(true);
        ((RadioPlayerHttpd) webServer.get(service)).stop();
        RadioPlayerApplication.getExoPlayer().release();
        RadioPlayerApplication.setExoPlayer(null);
        RadioPlayerApplication.setService(null);
        station.stop();
    }

    static SimpleWebServer serve(File folder) throws Exception {
        SimpleWebServer server = new SimpleWebServer("localhost", 8000, folder, true);
        server.start();
        return server;
    }

    /** Runs the main looper and the clock for about the given time. */
    static void run(int millis) throws InterruptedException {
        for (int i = 0; i < millis; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            Thread.sleep(1);
        }
    }

    /** Trusts the app's own keystore asset; made once, on the first request. */
    private static SSLSocketFactory trusted;

    /** A request to the app's HTTPS API from another thread; the main looper runs, the clock stands. */
    HttpsURLConnection request(String path) throws Exception {
        if (trusted == null) {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            try (FileInputStream in = new FileInputStream("src/main/assets/" + activity.getString(R.string.keystore_name))) {
                keyStore.load(in, activity.getString(R.string.keystore_password).toCharArray());
            }
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(keyStore);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, trust.getTrustManagers(), null);
            trusted = ssl.getSocketFactory();
        }

        FutureTask<HttpsURLConnection> answer = new FutureTask<>(() -> {
            HttpsURLConnection connection = (HttpsURLConnection) new URL("https://localhost:8888" + path).openConnection();
            connection.setSSLSocketFactory(trusted);
            connection.getResponseCode();
            return connection;
        });
        new Thread(answer).start();
        while (!answer.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(1);
        }
        return answer.get();
    }

    String get(String path) throws Exception {
        return new String(request(path).getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
