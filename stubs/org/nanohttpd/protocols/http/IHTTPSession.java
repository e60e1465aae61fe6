/*
 * Stand-in for NanoHTTPD 3's IHTTPSession (see NanoHTTPD.java here): the request's URI only.
 */
package org.nanohttpd.protocols.http;

public interface IHTTPSession {
    String getUri();
}
