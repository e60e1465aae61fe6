/*
 * Stand-in for NanoHTTPD 3's Response (see ../NanoHTTPD.java): wraps a NanoHTTPD 2.3.1 response.
 */
package org.nanohttpd.protocols.http.response;

public class Response {
    public final fi.iki.elonen.NanoHTTPD.Response response;

    private Response(fi.iki.elonen.NanoHTTPD.Response response) {
        this.response = response;
    }

    public static Response newFixedLengthResponse(String msg) {
        return new Response(fi.iki.elonen.NanoHTTPD.newFixedLengthResponse(msg));
    }

    public void addHeader(String name, String value) {
        response.addHeader(name, value);
    }
}
