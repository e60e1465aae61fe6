/*
 * Runs a NanoHTTPD server on localhost port 8888. Each request is handed to
 * FullscreenActivity.processHttp through the activity's Handler using
 * SynchronousHandler.postAndWait, and serve returns whatever that call stored. setActivityHandler
 * has to be called before requests can be routed. getIPAddress is a separate static helper that
 * reports the device's first non-loopback address.
 */
package com.tordazo.android.radioplayerkidsfm;

import android.os.Handler;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

import org.nanohttpd.protocols.http.IHTTPSession;
import org.nanohttpd.protocols.http.NanoHTTPD;
import org.nanohttpd.protocols.http.response.Response;

public class RadioPlayerHttpd extends NanoHTTPD {
    private FullscreenActivity mActivity;
    private Handler mActivityHandler;

    public RadioPlayerHttpd() {
        super("localhost", 8888);
    }

    @Override
    protected Response serve(final IHTTPSession session) {
        // A one-element array lets the lambda store its result, because lambdas may only capture
        // effectively final locals.
        final Response[] response = new Response[1];
        response[0] = null;
        SynchronousHandler.postAndWait(mActivityHandler, () -> response[0] = mActivity.processHttp(session));
        // Still null if the posted call did not store a response.
        return response[0];
    }

    public void setActivityHandler(final FullscreenActivity activity, final Handler handler) {
        mActivity = activity;
        mActivityHandler = handler;
    }

    /**
     * Walks the interfaces and their addresses in order, skips loopback addresses, and treats an
     * address as IPv4 when its text has no colon. An IPv6 result loses its %zone suffix and is
     * uppercased, so "fe80::1a2b%wlan0" becomes "FE80::1A2B". No match, or any exception, returns
     * "".
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        boolean isIPv4 = sAddr.indexOf(':') < 0;
                        if (useIPv4) {
                            if (isIPv4) {
                                return sAddr;
                            }
                        } else {
                            if (!isIPv4) {
                                int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
                                return delim < 0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return "";
    }
}
