/*
 * Shows a full-screen WebView whose start page is named in a JSON config fetched over HTTP, and
 * connects that page to RadioPlayerService through the service's local HTTPS server. onStart
 * starts and binds the service. Once it connects, the server receives this activity and a Handler
 * on the UI thread, so each request is answered by processHttp on that thread. Player-prefixed
 * requests go to the bound service together with the downloaded config, and window-prefixed
 * requests exit the app or open a share chooser. jsonConfig is written by the config thread in
 * startAll and read later while requests are handled.
 */
package com.tordazo.android.radioplayerkidsfm;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;
import org.nanohttpd.protocols.http.IHTTPSession;
import org.nanohttpd.protocols.http.response.Response;

public class FullscreenActivity extends AppCompatActivity {

    private WebView mWebView = null;
    private JSONObject jsonConfig = null;
    /**
     * Created in onCreate, so it is tied to the main looper; the HTTP server posts processHttp
     * through it to run on the UI thread.
     */
    private Handler handler;
    /**
     * Set on the first onStart and never cleared, so the service is started once and later onStart
     * calls only bind again.
     */
    private Intent radioPlayerIntent=null;

    /**
     * True from onServiceConnected until a disconnect or the exit command; processHttp checks it
     * before it uses mBoundService.
     */
    boolean mServiceBound = false;
    RadioPlayerService mBoundService;

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        private FullscreenActivity mActivity;
        private Handler mActivityHandler;

        public void setActivity(final FullscreenActivity activity, final Handler handler) {
            mActivity = activity;
            mActivityHandler = handler;
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            mServiceBound = false;
        }

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // The cast holds because RadioPlayerService.onBind returns its RadioPlayerBinder.
            RadioPlayerService.RadioPlayerBinder myBinder = (RadioPlayerService.RadioPlayerBinder) service;
            mBoundService = myBinder.getService();
            // Until this runs, the server has no activity or handler to route requests to; it gets
            // the activity registered in onCreate and the main-thread handler.
            mBoundService.setHttpActivityHandler(RadioPlayerApplication.getActivity(), handler);
            mServiceBound = true;
        }
    };

    // HTTP processing this method is called from the UI thread
    public Response processHttp(final IHTTPSession session) {
        // A player command that arrives before the service connects falls through to the default
        // body. Window commands set no response, so they also get the default body.
        Response response = null;
        String uri = session.getUri();
        if (mServiceBound && uri.startsWith(getString(R.string.api_player))) {
            response = Response.newFixedLengthResponse(mBoundService.playerCommand(uri, jsonConfig));
        } else if (uri.startsWith(getString(R.string.api_window))) {
            windowCommand(uri, "");
        }

        if (response == null) {
            response = Response.newFixedLengthResponse(getString(R.string.httpd_response_default_value));
        }
        // Every reply, the default one included, carries the CORS header so a page from another
        // origin can read it.
        response.addHeader(getString(R.string.httpd_header_cors_key), getString(R.string.httpd_header_cors_value));
        return response;
    }

    public void windowCommand(String uri, String data) {
        // Exit unbinds and stops the service, then finishes the activity and ends the whole
        // process with System.exit.
        if (uri.startsWith(getString(R.string.api_window_exit))) {
            if (mServiceBound)
            {
                unbindService(mServiceConnection);
                mServiceBound=false;
            }
            stopService(new Intent(FullscreenActivity.this, RadioPlayerService.class));

            finish();
            System.exit(0);
        } else if (uri.startsWith(getString(R.string.api_window_share))) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            try {
                // A missing share-text key is only logged; the chooser still opens, with no text
                // extra.
                sendIntent.putExtra(Intent.EXTRA_TEXT, jsonConfig.getString(getString(R.string.config_share_text)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, null));
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered first so the service connection and the config thread can reach this instance
        // through RadioPlayerApplication.getActivity.
        RadioPlayerApplication.setActivity(this);
        handler = new Handler();
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fullscreen);

        ActionBar ab=getSupportActionBar();
        if (ab!=null)
            ab.hide();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (radioPlayerIntent==null){
            radioPlayerIntent = new Intent(this, RadioPlayerService.class);
            startService(radioPlayerIntent);
        }
        // Only the first start loads the page and binds with BIND_AUTO_CREATE. Later starts bind
        // with flags 0, which does not recreate the service if it has gone.
        if (mWebView==null){
            startAll();
            bindService(radioPlayerIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            bindService(radioPlayerIntent, mServiceConnection, 0);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if (mServiceConnection!=null)
            unbindService(mServiceConnection);
    }

    /* HTTP download config */
    protected String downloadConfig(String urlString) {
        // Joins the lines without separators, so "{\n\"a\":1\n}" becomes {"a":1}. Any IOException,
        // including a malformed URL, makes it return null.
        String json = null;
        try {
            URL url = new URL(urlString);
            try (BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()))) {
                String inputLine;
                String input = "";
                while ((inputLine = in.readLine()) != null)
                    input += inputLine;
                json = input;
            }
        } catch (IOException ignored) {
        }
        return json;
    }

    @SuppressLint("SetJavaScriptEnabled")
    protected void startAll() {
        // Turns on JavaScript for the control page. On API 21+ an HTTPS page may also load HTTP
        // content, and on API 26+ Safe Browsing is off.
        mWebView = findViewById(R.id.webView);
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            settings.setSafeBrowsingEnabled(false);
        }

        mWebView.setWebViewClient(new RadioPlayerClient());

        // Network access is not allowed on the main thread, so the download and parse run here;
        // only loadUrl is sent back with runOnUiThread.
        Thread thread = new Thread(() -> {
            String jsonString = downloadConfig(getString(R.string.config_url));
            // download failed, nothing to parse
            if (jsonString == null) {
                return;
            }
            try {
                // Written on this worker thread; processHttp and windowCommand read it later on
                // the UI thread.
                jsonConfig = new JSONObject(jsonString);

                RadioPlayerApplication.getActivity().runOnUiThread(() -> {
                    String url = null;
                    try {
                        url = jsonConfig.getString(getString(R.string.config_webbrowser_url));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    mWebView.loadUrl(url);
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
        thread.start();
    }
}
