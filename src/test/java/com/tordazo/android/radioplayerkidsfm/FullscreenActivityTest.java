/*
 * Robolectric tests of FullscreenActivity against the app that RunningApp launches before each
 * test, with the station on localhost:8000 and the service bound. Each test either runs the main
 * looper and clock with run() so the download from the station can finish, or calls the app's
 * HTTPS API with get(). It then reads what the activity did through Robolectric shadows: the
 * WebView's last URL and client, started and stopped services, started activities and unbound
 * connections.
 */
package com.tordazo.android.radioplayerkidsfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

public class FullscreenActivityTest extends RunningApp {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The shadow records what the WebView was asked to do, so tests can read its last loaded URL
     * and its WebViewClient.
     */
    private static ShadowWebView webView(FullscreenActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webView));
    }

    @Test
    public void startShowsWebViewWithoutActionBarAndStartsAndBindsService() {
        assertTrue(activity.findViewById(R.id.webView) instanceof WebView);
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals(RadioPlayerService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertTrue(activity.mServiceBound);
        // Same instance, not just same class: the binder that RadioPlayerHost.launch registered
        // for bindService reached the activity.
        assertSame(service, activity.mBoundService);
    }

    @Test
    public void loadsThePageThatTheDownloadedConfigNames() throws Exception {
        // About 300 one-millisecond steps let the download from the station complete and post its
        // result back to the main thread.
        run(300);
        assertEquals(PAGE_URL, webView(activity).getLastLoadedUrl());
        assertTrue(((WebView) activity.findViewById(R.id.webView)).getSettings().getJavaScriptEnabled());
        assertTrue(webView(activity).getWebViewClient() instanceof RadioPlayerClient);
    }

    @Test
    public void failedDownloadOrBadConfigLoadsNothing() throws Exception {
        // With the station stopped, a new activity is built so that its download runs against
        // nothing at port 8000.
        station.stop();
        FullscreenActivity unreachable = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
        run(300);
        assertNull(webView(unreachable).getLastLoadedUrl());

        File badConfig = folder.newFolder();
        Files.writeString(new File(badConfig, "config.json").toPath(), "not json");
        // The station field is reassigned so that stopApp stops this server rather than the one
        // already stopped.
        station = serve(badConfig);
        FullscreenActivity unreadable = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
        run(300);
        assertNull(webView(unreadable).getLastLoadedUrl());
    }

    @Test
    public void shareOpensChooserWithTheConfiguredText() throws Exception {
        // The share text comes from the downloaded config, so it must be loaded before
        // /window/share is called.
        run(300);
        get("/window/share");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual send intent as its EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(SHARE_TEXT, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void exitUnbindsStopsServiceFinishesAndEndsProcess() throws Exception {
        int[] exitStatus = {-1};
        // checkExit throws so System.exit records its status instead of ending the test JVM. The
        // empty checkPermission allows every other check, including setting the manager back to
        // null.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus[0] = status;
                throw new SecurityException("exit " + status);
            }
        });
        try {
            get("/window/exit");
            // Reached only if the request returns without checkExit having thrown.
            fail("the process should have exited");
        } catch (SecurityException expected) {
        } finally {
            // Removed in every case so that later tests run without this manager.
            System.setSecurityManager(null);
        }
        assertEquals(0, exitStatus[0]);
        assertFalse(activity.mServiceBound);
        // Exactly one service connection was unbound.
        assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
        assertEquals(RadioPlayerService.class.getName(),
                shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
