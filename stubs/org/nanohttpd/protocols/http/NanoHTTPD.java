/*
 * Stand-in for NanoHTTPD 3 (package org.nanohttpd.protocols.http), which no registry serves:
 * only the members this app calls, handing the HTTP and TLS work on to NanoHTTPD 2.3.1
 * (fi.iki.elonen.NanoHTTPD) from Maven Central.
 */
package org.nanohttpd.protocols.http;

import java.io.IOException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLServerSocketFactory;

import org.nanohttpd.protocols.http.response.Response;

public abstract class NanoHTTPD {
    private final fi.iki.elonen.NanoHTTPD server;

    public NanoHTTPD(String hostname, int port) {
        server = new fi.iki.elonen.NanoHTTPD(hostname, port) {
            @Override
            public fi.iki.elonen.NanoHTTPD.Response serve(fi.iki.elonen.NanoHTTPD.IHTTPSession session) {
                // The session that serve receives here exposes only the request URI. NanoHTTPD's
                // own IHTTPSession also gives the method, headers and parameters.
                org.nanohttpd.protocols.http.response.Response response = NanoHTTPD.this.serve(session::getUri);
                return response == null ? null : response.response;
            }
        };
    }

    protected abstract Response serve(IHTTPSession session);

    public static SSLServerSocketFactory makeSSLSocketFactory(KeyStore keyStore, KeyManagerFactory keyManagerFactory) throws IOException {
        return fi.iki.elonen.NanoHTTPD.makeSSLSocketFactory(keyStore, keyManagerFactory);
    }

    public void makeSecure(SSLServerSocketFactory sslServerSocketFactory, String[] sslProtocols) {
        server.makeSecure(sslServerSocketFactory, sslProtocols);
    }

    public void start(int timeout, boolean daemon) throws IOException {
        server.start(timeout, daemon);
    }

    public void stop() {
        server.stop();
    }

    public void closeAllConnections() {
        server.closeAllConnections();
    }
}
