/*
 * Robolectric tests of the network library against the local backend: requests and their failure
 * texts, timeouts, the host after a bar in a URL, update types, route zip unpacking, location to
 * country, language choice, the parameter cipher and the ping choice. call runs a MyRequest in
 * this thread and returns its code and text, and storeList saves a URL list, optionally with test
 * entries ahead of the backend's own. Most tests need storeList first, since requests look up
 * their URL in that stored list.
 */
package com.jalradex.netlib;

import static com.jalradex.netlib.impl.NetResult.RESULT_FAILED;
import static com.jalradex.netlib.impl.NetResult.RESULT_SUCCESS;
import static com.jalradex.netlib.impl.NetResult.RESULT_TIMEOUT;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.green.marmot.AppTestBase;
import com.green.marmot.update.IUpdate;
import com.jalradex.netlib.impl.ILocation;
import com.jalradex.netlib.impl.IRoute;
import com.jalradex.netlib.impl.MyRequest;
import com.jalradex.netlib.model.ModelParams;
import com.jalradex.netlib.utils.RC4;
import com.jalradex.netlib.utils.SPUtil;
import com.jalradex.netlib.utils.Utils;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class NetlibTest extends AppTestBase {
    /**
     * Shared by every call; call returns a copy so earlier results are not overwritten by later
     * calls.
     */
    private final Object[] got = new Object[2];

    private String base() {
        // The backend listens on the port of the app's urllist address.
        return "http://127.0.0.1:" + android.net.Uri.parse(app.getString(R.string.urllist)).getPort();
    }

    /** Runs fun with the key/value parameters in this thread; gives [result code, text]. */
    private Object[] call(String fun, String... kv) {
        // Keys and values alternate; an odd trailing key is dropped by the integer division.
        ModelParams[] params = new ModelParams[kv.length / 2];
        for (int i = 0; i < params.length; i++) {
            params[i] = new ModelParams();
            params[i].setKey(kv[2 * i]);
            params[i].setValue(kv[2 * i + 1]);
        }
        MyRequest request = new MyRequest(params, fun);
        request.setCallBack((code, data) -> {
            got[0] = code;
            // A callback with no data gives a null text.
            got[1] = data.length > 0 ? data[0] : null;
        });
        request.run();
        return got.clone();
    }

    private JSONObject ok(Object[] result) throws Exception {
        assertEquals(RESULT_SUCCESS, result[0]);
        // The success text is JSON, parsed for the caller's checks.
        return new JSONObject((String) result[1]);
    }

    /** Stores the given entries, then the backend's own list, with no wait between tries. */
    private void storeList(String... first) throws Exception {
        String list = ok(call("urllist")).getString("list");
        // substring(1) drops the list's opening bracket so the given entries go first, e.g. first
        // {A} and list [{B}] give [{A},{B}]; with none given the list is kept as is.
        String all = "[" + String.join(",", first) + (first.length > 0 ? "," : "") + list.substring(1);
        // A plain text replace: only entries written exactly as "interval":1000 lose their wait.
        SPUtil.putString("key.allurl", all.replace("\"interval\":1000", "\"interval\":0"));
    }

    private static String entry(String fun, String url) {
        // One try, no wait and a timeout of 1, so failure tests end quickly.
        return "{\"fun\":\"" + fun + "\",\"url\":\"" + url + "\",\"retry\":1,\"interval\":0,\"timeout\":1}";
    }

    @Test
    public void requestsCarryTheLoginAndReportErrmsgFailures() throws Exception {
        storeList();
        JSONObject login = new JSONObject(ok(call("userlogin")).getString("content"));
        // The login's userid and password are stored, so the following requests are sent with
        // them.
        SPUtil.putString("key.userid", login.getString("userid"));
        SPUtil.putString("key.password", login.getString("password"));
        assertEquals(5, ok(call("linelist")).getJSONArray("list").length());
        SPUtil.putString("key.password", "wrong");
        // A wrong password gives the backend's errmsg as the failure text.
        assertArrayEquals(new Object[]{RESULT_FAILED, "Login failed, please restart the app."}, call("linelist"));
        assertArrayEquals(new Object[]{RESULT_FAILED, "Please enter a message."}, call("sendmessage", "content", " "));
        assertArrayEquals(new Object[]{RESULT_FAILED, "position is required"}, call("advertisement"));
    }

    @Test
    public void silentServerTimesOutForRequestAndUpdate() throws Exception {
        // Port 0 picks a free port; the socket accepts connections but never answers, so every
        // read times out.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // The upgrade entry ahead of the backend's own is the one used, as the timeout shows.
            storeList(entry("upgrade", "http://127.0.0.1:" + silent.getLocalPort() + "/api/upgrade"));
            assertEquals(RESULT_TIMEOUT, call("upgrade")[0]);
            // An update check against the silent server reports no update and type 0.
            assertArrayEquals(new Object[]{false, 0}, update("0.8"));
        }
    }

    @Test
    public void hostAfterBarIsSentAsHostHeader() throws Exception {
        // The URL's part after the bar reaches the backend as the Host header, which it builds the
        // returned address from.
        storeList(entry("viahost", base() + "/api/routetable|marmot.test:81"));
        assertEquals("http://marmot.test:81/route.zip", ok(call("viahost")).getString("address"));
    }

    private Object[] update(String version) {
        // Changes the version the app reports, which IUpdate sends.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = version;
        Object[] out = new Object[2];
        IUpdate update = new IUpdate();
        update.setCallBack((result, type) -> {
            out[0] = result;
            out[1] = type;
        });
        update.run();
        return out;
    }

    @Test
    public void updateTypeFollowsTheClientVersion() throws Exception {
        storeList();
        // 0.8.5 is below the minimum, giving type 1, and the update URL and tips are stored.
        assertArrayEquals(new Object[]{true, 1}, update("0.8.5"));
        assertEquals(base() + "/page/help", SPUtil.getString("KEY_UPDATE_URL"));
        assertTrue(SPUtil.getString("KEY_UPDATE_TIPS").startsWith("Marmot 1.0.0"));
        // 0.9.5 is between the minimum and the latest, giving type 2.
        assertArrayEquals(new Object[]{true, 2}, update("0.9.5"));
        assertEquals(2, SPUtil.getInt("KEY_UPDATE_TYPE", -1));
        // At the latest version no update is offered and the stored type goes back to 0.
        assertArrayEquals(new Object[]{false, 0}, update("1.0.0"));
        assertEquals(0, SPUtil.getInt("KEY_UPDATE_TYPE", -1));
        // A version without a leading number is refused by the backend, which the client reports
        // as no update.
        assertArrayEquals(new Object[]{false, 0}, update("beta"));
    }

    @Test
    public void routeZipIsUnpackedOncePerMd5() throws Exception {
        storeList();
        String md5 = ok(call("routetable")).getString("md5");
        new IRoute().run();
        await(() -> md5.equals(SPUtil.getString("key.routemd5")));
        File acl = new File(app.getFilesDir(), "route/bypass_lan.txt");
        // One line of the unpacked ACL, ending with a newline.
        assertTrue(new String(Files.readAllBytes(acl.toPath())).contains("192.176.0.0/12\n"));
        assertTrue(acl.delete());
        new IRoute().run();
        // With the md5 unchanged the zip is not unpacked again, so the deleted file stays gone.
        host.run(1000);
        assertFalse(acl.exists());
    }

    @Test
    public void routeEntriesOutsideTheFilesDirAreSkipped() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            // One entry whose path climbs out of the files dir and one normal entry.
            for (String name : new String[]{"../evil.acl", "route/ok.acl"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes());
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        String answer = RC4.encryptRC4("{\"status\":200,\"md5\":\"m1\",\"address\":\"" + url + "/z\"}", app.getString(R.string.key));
        server.createContext("/", ex -> {
            // The same server answers /z with the zip and everything else with the encrypted route
            // answer that points at /z.
            byte[] body = ex.getRequestURI().getPath().equals("/z") ? zip.toByteArray() : answer.getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            storeList(entry("routetable", url + "/api/routetable"));
            new IRoute().run();
            await(() -> "m1".equals(SPUtil.getString("key.routemd5")));
            assertTrue(new File(app.getFilesDir(), "route/ok.acl").exists());
            // The climbing entry must not be written to the files dir's parent.
            assertFalse(new File(app.getFilesDir().getParentFile(), "evil.acl").exists());
        } finally {
            server.stop(0);
        }
    }

    private Boolean locate() {
        Boolean[] ok = new Boolean[1];
        new ILocation().setCallBack(result -> ok[0] = result);
        // Waits until the callback has reported.
        await(() -> ok[0] != null);
        return ok[0];
    }

    private void fix(double lng, double lat, long time) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLongitude(lng);
        location.setLatitude(lat);
        location.setTime(time);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    @Test
    public void locationFixGivesTheCountryCode() throws Exception {
        storeList();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        // With no position known yet the lookup fails and no country is stored.
        assertFalse(locate());
        assertEquals("", SPUtil.getString("key.location"));
        // Each position has a later time than the last, so the newer one is taken.
        fix(103.85, 1.29, 1000);
        assertTrue(locate());
        // A position in Singapore gives SG; the later Japanese one replaces it with JP.
        assertEquals("SG", SPUtil.getString("key.location"));
        fix(139.69, 35.69, 2000);
        assertTrue(locate());
        assertEquals("JP", SPUtil.getString("key.location"));
    }

    /** MyRequest's own failure text, given when the success callback throws. */
    private String failureText() {
        String[] text = new String[1];
        MyRequest request = new MyRequest("urllist");
        request.setCallBack((code, data) -> {
            if (code == RESULT_SUCCESS) {
                // Throwing on success makes MyRequest report its own failure, which this callback
                // then records.
                throw new IllegalStateException();
            }
            text[0] = data[0];
        });
        request.run();
        return text[0];
    }

    @Test
    @Config(qualifiers = "zh-rTW")
    public void languageFollowsTheLocaleCountry() {
        // A Traditional Chinese locale in Taiwan maps to CN and its failure text.
        assertEquals("CN", SPUtil.getString("key.lang"));
        assertEquals("请求失败，请稍后重试。", failureText());
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void unlistedCountryFallsBackToUs() {
        // France is not listed, so US and the English text are used.
        assertEquals("US", SPUtil.getString("key.lang"));
        assertEquals("Request failed, please try again later.", failureText());
    }

    @Test
    public void keyRoundTrip() {
        // Plain ASCII JSON and Chinese text with + and = both round-trip, and the encrypted form
        // differs from the input.
        for (String text : new String[]{"{\"userid\":\"42\"}", "留言 1+1=2"}) {
            String sent = AccelKey.encryptParams(text);
            assertNotEquals(text, sent);
            assertEquals(text, AccelKey.decryptParams(sent));
        }
    }

    @Test
    public void pingPrefersTheReachableLoopback() {
        Utils.pingIP("127.0.0.1", 1); // ends any round left open
        // The .invalid domain never resolves; with nothing reachable the given host comes back.
        assertEquals("nohost.invalid", Utils.pingIP("nohost.invalid", 3));
        assertEquals("127.0.0.1", Utils.pingIP("127.0.0.1", 3));
        // Once the loopback has answered, it is returned even for the unreachable host.
        assertEquals("127.0.0.1", Utils.pingIP("nohost.invalid", 3));
    }
}
