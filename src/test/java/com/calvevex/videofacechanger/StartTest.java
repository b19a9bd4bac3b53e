package com.calvevex.videofacechanger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;

import com.calvevex.videofacechanger.activities.MainActivity;
import com.calvevex.videofacechanger.activities.SplashActivity;
import com.calvevex.videofacechanger.utils.PrefManager;
import com.changefaceonvideo.addfacetovideovideostatus.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: the start, and its offline, refused and not-JSON answers. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void phone() {
        Phone.setUp();
    }

    private Activity startSplash() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return splash;
    }

    @Test
    public void signsInWithTheServerAndOpensMain() throws Exception {
        final Activity splash = startSplash();
        Phone.waitFor(() -> splash.isFinishing());

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // stored decoded: the server's token is 32 hex digits, its Base64 form is longer
        assertTrue(PrefManager.getInstance().getString("pref_token", "").matches("[0-9a-f]{32}"));
        assertFalse(PrefManager.getInstance().getString("PREF_AUTH_TOKEN", "").isEmpty());
    }

    @Test
    public void asksForMissingPermissionsAndGoesOnWhenGranted() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.CAMERA);
        final Activity splash = startSplash();

        assertEquals(107, shadowOf(splash).getLastRequestedPermission().requestCode);
        assertFalse(splash.isFinishing());

        String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        splash.onRequestPermissionsResult(107, asked, new int[]{0, 0, 0});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Phone.waitFor(() -> splash.isFinishing());
    }

    @Test
    public void offlineShowsAToastAndStays() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        Activity splash = startSplash();

        assertEquals(splash.getString(R.string.msg_error_internet), ShadowToast.getTextOfLatestToast());
        assertFalse(splash.isFinishing());
    }

    @Test
    public void refusedDeviceIsLoggedAndTheDialogClosed() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "");
        final Activity splash = startSplash();
        Phone.waitFor(() -> !ShadowLog.getLogsForTag("Finish").isEmpty());

        assertEquals("messagedvc_id is missing", ShadowLog.getLogsForTag("Finish").get(0).msg);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(splash.isFinishing());
    }

    @Test
    public void answerThatIsNotJsonShowsAToast() throws Exception {
        // a captive portal: every request goes through a proxy that answers with a web page
        HttpServer portal = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        portal.createContext("/", exchange -> {
            byte[] page = "<html>Sign in to the Wi-Fi</html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        portal.start();
        final Proxy proxy = new Proxy(Proxy.Type.HTTP, portal.getAddress());
        ProxySelector before = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(proxy);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
        try {
            final Activity splash = startSplash();
            Phone.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

            assertEquals(splash.getString(R.string.msg_something_went_wrong), ShadowToast.getTextOfLatestToast());
            assertFalse(splash.isFinishing());
        } finally {
            ProxySelector.setDefault(before);
            portal.stop(0);
        }
    }
}
