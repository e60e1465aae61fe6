/*
 * Accepts a certificate error only for an https URL at localhost port 8888, where RadioPlayerHttpd
 * listens, and cancels loading for every other SSL error.
 */
package com.tordazo.android.radioplayerkidsfm;

import android.net.Uri;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class RadioPlayerClient extends WebViewClient {
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // only the local player server's certificate is accepted
        Uri uri = Uri.parse(error.getUrl());
        if ("https".equals(uri.getScheme()) && "localhost".equals(uri.getHost()) && uri.getPort() == 8888) {
            handler.proceed();
        } else {
            handler.cancel();
        }
    }
}
