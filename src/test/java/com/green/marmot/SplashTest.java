/*
 * Robolectric tests of the launch screen: the permission prompt, fetching and storing the server
 * list, the exit alert shown when no list can be had, and the location listener service that
 * stores recent positions. locationOn and fix prepare location and feed one position a minute
 * after the last, fixes reads what the listener stored, and exitAlertFinishes finds, checks and
 * clicks the exit alert of one given splash. Tests share state through SPUtil and host, and the
 * backend-down test stops the backend and serves its own answer on the same port.
 */
package com.green.marmot;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.green.marmot.activity.SlideHomeActivity;
import com.green.marmot.activity.SplashActivity;
import com.green.marmot.service.ListenerService;
import com.green.marmot.widget.UIAlertView;
import com.jalradex.netlib.impl.MyRequest;
import com.jalradex.netlib.utils.RC4;
import com.jalradex.netlib.utils.SPUtil;
import com.sun.net.httpserver.HttpServer;
import com.yanzhenjie.permission.AndPermission;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;

public class SplashTest extends AppTestBase {
    /**
     * The permissions the first launch must end up holding; the denial test marks each of them for
     * a rationale.
     */
    private static final String[] ASKED = {READ_PHONE_STATE, WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE};

    /** Location permissions held and the network provider on, as on a phone with location enabled. */
    private void locationOn() {
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION);
        // The network provider must be on as well as the permissions granted, since the simulated
        // positions below are network ones.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    /** A fix a minute after the last one (the listener asks for one a minute at most). */
    private void fix(double lng, double lat) {
        // Idling past a minute lets the next position clear the listener's once-a-minute limit;
        // without it the second of two calls could be dropped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLongitude(lng);
        location.setLatitude(lat);
        // Both clocks are read after the idle, so the position carries the shadow's advanced time
        // rather than the moment the helper was entered.
        location.setTime(java.lang.System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Runs the listener callbacks queued on the main looper, so the stored list is up to date
        // when the caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String fixes() {
        // JSON array text of "lng,lat" strings, e.g. ["103.85,1.29"].
        return SPUtil.getString("key.postlocations");
    }

    /** Waits for the exit alert, checks it has the one exit button and clicks it. */
    private void exitAlertFinishes(Activity splash) {
        // One-slot array so the lambda below can set the result.
        UIAlertView[] alert = new UIAlertView[1];
        await(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog instanceof UIAlertView && dialog.isShowing()
                        && ((ContextWrapper) dialog.getContext()).getBaseContext() == splash) {
                    alert[0] = (UIAlertView) dialog;
                }
            }
            return alert[0] != null;
        });
        assertEquals("无法获取服务器列表", ((TextView) alert[0].findViewById(R.id.tv_content)).getText().toString());
        assertEquals(View.GONE, alert[0].findViewById(R.id.btn_cancel).getVisibility());
        TextView exit = alert[0].findViewById(R.id.btn_ok);
        assertEquals("退出应用", exit.getText().toString());
        exit.performClick();
        // The single exit button must finish the splash and dismiss the alert in the same click.
        assertTrue(splash.isFinishing());
        assertFalse(alert[0].isShowing());
    }

    @Test
    public void firstLaunchAsksThenGoesHomeWithTheListenerInForeground() {
        locationOn();
        // Checks the phone-state permission is not held yet, so the grant after home() comes from
        // the launch itself.
        assertFalse(AndPermission.hasPermission(app, READ_PHONE_STATE));
        home();
        assertTrue(AndPermission.hasPermission(app, ASKED));
        // The stored list must already hold the backend's login entry, which shows the list was
        // fetched and saved before home.
        assertTrue(SPUtil.getString("key.allurl").contains("userlogin"));
        // get() throws if no ListenerService was started, failing the test there.
        Service listener = host.services.stream().filter(s -> s instanceof ListenerService).findFirst().get();
        assertNotNull(shadowOf(listener).getLastForegroundNotification());
        fix(103.85, 1.29);
        // One position gives a one-element array in lng,lat order.
        assertEquals("[\"103.85,1.29\"]", fixes());
    }

    @Test
    public void deniedShowsTheExitAlertAndSettingsWhenRefusedForGood() {
        // host now refuses every permission request.
        host.allowPermissions = false;
        for (String permission : ASKED) {
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        exitAlertFinishes(host.launch(SplashActivity.class));
        // While a rationale may still be shown, the exit alert comes alone, with no AlertDialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        for (String permission : ASKED) {
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, false);
        }
        // With no rationale left (refused for good) the exit alert is joined by a showing
        // AlertDialog.
        exitAlertFinishes(host.launch(SplashActivity.class));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void backendDownGoesHomeAfterTwoSecondsOnlyWithAStoredList() throws Exception {
        // Granted up front so no prompt stands between launch and the list fetch.
        shadowOf(app).grantPermissions(ASKED);
        String[] answer = new String[1];
        MyRequest request = new MyRequest("urllist");
        request.setCallBack((code, data) -> answer[0] = data[0]);
        // Runs in this thread while the backend is still up, so answer[0] holds its reply before
        // it is parsed.
        request.run();
        SPUtil.putString("key.allurl", new JSONObject(answer[0]).getString("list"));
        backend.stop();
        host.launch(SplashActivity.class);
        await(() -> host.services.size() > 0);
        // 1900 ms is just short of the two seconds; nothing may have been started by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(app).peekNextStartedActivity());
        await(() -> host.top() instanceof SlideHomeActivity);
        // An empty stored list leaves nothing to fall back on, so the same outage now ends in the
        // exit alert.
        SPUtil.putString("key.allurl", "");
        exitAlertFinishes(host.launch(SplashActivity.class));

        // A success that holds no list is a failed fetch too.
        HttpServer listless = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                Uri.parse(app.getString(R.string.urllist)).getPort()), 0);
        listless.createContext("/", ex -> {
            // The body is RC4-encrypted with the app's own key, as MyRequest expects, and holds a
            // 200 status but no list.
            byte[] body = RC4.encryptRC4("{\"status\":200}", app.getString(R.string.key)).getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        listless.start();
        try {
            exitAlertFinishes(host.launch(SplashActivity.class));
        } finally {
            // Stopping at once frees the port for later tests.
            listless.stop(0);
        }
    }

    @Test
    public void listenerKeepsAtMostEightFixes() throws Exception {
        locationOn();
        // Seven entries seeded before the service starts.
        SPUtil.putString("key.postlocations", "[\"0,0\",\"1,1\",\"2,2\",\"3,3\",\"4,4\",\"5,5\",\"6,6\"]");
        Robolectric.buildService(ListenerService.class).create();
        fix(10, 10);
        fix(20, 20);
        // After two more positions the array holds eight entries, the seventh seeded entry stays
        // at index 6 and the last position comes last, printed as Java doubles ("20.0").
        JSONArray stored = new JSONArray(fixes());
        assertEquals(8, stored.length());
        assertEquals("6,6", stored.getString(6));
        assertEquals("20.0,20.0", stored.getString(7));
    }
}
