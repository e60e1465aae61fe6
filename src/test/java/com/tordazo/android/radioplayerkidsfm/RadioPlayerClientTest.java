/*
 * Checks that RadioPlayerClient's SSL error handling proceeds only for the app's own HTTPS server
 * on localhost:8888 and cancels for any other URL.
 */
package com.tordazo.android.radioplayerkidsfm;

import static org.junit.Assert.assertEquals;

import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RadioPlayerClientTest {

    /**
     * The handler records which of proceed or cancel was called. The answer stays "none" if the
     * client calls neither.
     */
    private static String answer(String url) {
        String[] answer = {"none"};
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                answer[0] = "proceed";
            }

            @Override
            public void cancel() {
                answer[0] = "cancel";
            }
        };
        SslCertificate certificate = new SslCertificate("localhost", "localhost", "", "");
        new RadioPlayerClient().onReceivedSslError(null, handler, new SslError(SslError.SSL_UNTRUSTED, certificate, url));
        return answer[0];
    }

    @Test
    public void proceedsForTheLocalPlayerServer() {
        assertEquals("proceed", answer("https://localhost:8888/player/open"));
    }

    @Test
    public void cancelsAnyOtherUrl() {
        // Each URL differs from the accepted one in exactly one part: scheme http, host
        // example.org, or port 8443.
        assertEquals("cancel", answer("http://localhost:8888/player/open"));
        assertEquals("cancel", answer("https://example.org:8888/player/open"));
        assertEquals("cancel", answer("https://localhost:8443/player/open"));
    }
}
