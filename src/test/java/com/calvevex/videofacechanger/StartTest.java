/*
 * Drives SplashActivity under Robolectric through sign-in and the ways it can stop short. Each
 * test starts from Phone.setUp, then startSplash builds the activity and moves the main looper's
 * clock 3 seconds on. Failures come from changing what surrounds the splash: no active network, a
 * blank ANDROID_ID, a denied camera permission, or a default ProxySelector that sends every
 * request to a local HTML page or to a closed port. The proxy is JVM-wide state, so noProxy
 * restores the selector saved in before after each test.
 */
package com.calvevex.videofacechanger;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import com.calvevex.videofacechanger.activities.MainActivity;
import com.calvevex.videofacechanger.activities.SplashActivity;
import com.calvevex.videofacechanger.utils.PrefManager;
import com.changefaceonvideo.addfacetovideovideostatus.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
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
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start, and its offline, refused, not-JSON and unreachable answers, denial and leaving early. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * JUnit makes a new instance for each test method, so this holds the selector in force before
     * that test's proxy() call.
     */
    private final ProxySelector before = ProxySelector.getDefault();

    @Before
    public void phone() {
        Phone.setUp();
    }

    @After
    public void noProxy() {
        // Without this, one test's proxy would stay the JVM default and send the next test's
        // sign-in to a stopped or closed server.
        ProxySelector.setDefault(before);
    }

    /** From now on every request goes through a proxy at this address. */
    private static void proxy(InetSocketAddress address) {
        final Proxy proxy = new Proxy(Proxy.Type.HTTP, address);
        // select answers every URI, whatever its host, with the one HTTP proxy; connectFailed does
        // nothing, so a refused connection reaches the app's own error path.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(proxy);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
    }

    private Activity startSplash() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // idleFor advances the paused main looper's clock by 3 seconds and runs posted work that
        // falls due within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return splash;
    }

    @Test
    public void signsInWithTheServerAndOpensMain() throws Exception {
        final Activity splash = startSplash();
        Phone.waitFor(() -> splash.isFinishing());

        // getNextStartedActivity pops the first intent the splash started, so MainActivity must be
        // the first screen it opens.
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
        // denied: the reason is shown, and its OK asks for the same permissions again
        shadowOf(splash.getPackageManager()).setShouldShowRequestPermissionRationale(android.Manifest.permission.CAMERA, true);
        // 0 is PERMISSION_GRANTED and -1 PERMISSION_DENIED, so this reports the third permission
        // refused; with the rationale flag set, the splash shows an AlertDialog instead of going
        // on.
        splash.onRequestPermissionsResult(107, asked, new int[]{0, 0, -1});
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // assertArrayEquals compares element by element, so the second request must repeat the
        // first array in the same order.
        assertArrayEquals(asked, shadowOf(splash).getLastRequestedPermission().requestedPermissions);

        // With all three granted the splash resumes its delayed step, so the clock is advanced
        // again before waiting for it to finish.
        splash.onRequestPermissionsResult(107, asked, new int[]{0, 0, 0});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Phone.waitFor(() -> splash.isFinishing());
    }

    @Test
    public void offlineShowsAToastAndStays() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is the offline case; the toast is already there after startSplash
        // with no wait, and the splash stays open.
        shadowOf(cm).setActiveNetworkInfo(null);
        Activity splash = startSplash();

        assertEquals(splash.getString(R.string.msg_error_internet), ShadowToast.getTextOfLatestToast());
        assertFalse(splash.isFinishing());
    }

    @Test
    public void refusedDeviceIsLoggedAndTheDialogClosed() throws Exception {
        // ANDROID_ID is blanked before the splash starts; the expected result is this exact
        // message under the Finish tag and a dismissed dialog, not a finished screen.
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
        // Port 0 lets the OS pick a free port; every path gets a 200 whose HTML body matches its
        // declared length, so the reply is complete but not JSON.
        portal.createContext("/", exchange -> {
            byte[] page = "<html>Sign in to the Wi-Fi</html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        portal.start();
        proxy(portal.getAddress());
        try {
            final Activity splash = startSplash();
            Phone.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

            assertEquals(splash.getString(R.string.msg_something_went_wrong), ShadowToast.getTextOfLatestToast());
            assertFalse(splash.isFinishing());
        } finally {
            portal.stop(0);
        }
    }

    @Test
    public void unreachableServerClosesTheDialogAndShowsAToast() throws Exception {
        // Binding to a free port and closing it at once leaves a loopback port with nothing
        // listening, so connecting through the proxy fails.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        proxy(new InetSocketAddress(InetAddress.getLoopbackAddress(), closed.getLocalPort()));
        final Activity splash = startSplash();
        Phone.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(splash.getString(R.string.msg_something_went_wrong), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(splash.isFinishing());
    }

    @Test
    public void leavingDuringTheWaitAsksTheServerNothing() {
        // The activity is torn down before the clock moves, so its delayed step due within the 3
        // seconds must show no dialog at all.
        Robolectric.buildActivity(SplashActivity.class).setup().pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(ShadowDialog.getLatestDialog());
    }
}
