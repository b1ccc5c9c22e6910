/*
 * Helps the network layer in four ways: it looks up backend function addresses in the JSON list
 * stored under "key.allurl", builds the common request body from stored settings, reads the app
 * version and running services, and picks the fastest of several IPs across successive calls.
 * getModel and getWebViewUrl both search through findEntry. pingIP keeps its round state in static
 * fields that only change under the class lock.
 */
package com.jalradex.netlib.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;

import com.jalradex.netlib.AccelInit;
import com.jalradex.netlib.R;
import com.jalradex.netlib.model.URLModel;

import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    /**
     * Timeout in milliseconds passed to isReachable.
     */
    private static final int PING_TIMEOUT = 1000;

    /**
     * Calls made in the current ping round. It is reset to 0 once it reaches total, and the next
     * call then clears the best ip and time.
     */
    private static int pingCount = 0;
    private static String pingBestIp;
    private static long pingBestTime;

    /**
     * Address of a backend function from the stored list ("key.allurl"). Only "urllist" falls
     * back to the built-in address when the list has no entry for it.
     */
    public static URLModel getModel(String fun) {
        // With no platform filter, the first entry whose fun matches is used.
        return getModel(fun, null);
    }

    public static URLModel getModel(String fun, String platformid) {
        JSONObject entry = findEntry(fun, platformid);
        if (entry != null) {
            String url = entry.optString("url", "");
            if (!TextUtils.isEmpty(url)) {
                return new URLModel(url,
                        Math.max(1, entry.optInt("retry", 3)),
                        Math.max(0, entry.optInt("interval", 1000)),
                        Math.max(1, entry.optInt("timeout", 5)));
            }
        }
        // An entry whose url is empty also falls through to here.
        if ("urllist".equals(fun)) {
            String url = AccelInit.getContext().getResources().getString(R.string.urllist);
            if (!TextUtils.isEmpty(url)) {
                return new URLModel(url, 3, 1000, 5);
            }
        }
        return null;
    }

    private static JSONObject findEntry(String fun, String platformid) {
        String data = SPUtil.getString("key.allurl", "");
        if (fun == null || TextUtils.isEmpty(data)) {
            return null;
        }
        try {
            JSONArray array = new JSONArray(data);
            // The first match in array order wins. Elements that are not objects are skipped.
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.optJSONObject(i);
                if (entry == null || !fun.equals(entry.optString("fun"))) {
                    continue;
                }
                // A null platformid matches any entry. An entry without platformid reads as "", so
                // it matches only platformid "".
                if (platformid == null || platformid.equals(entry.optString("platformid"))) {
                    return entry;
                }
            }
        } catch (JSONException e) {
            // A malformed list is treated as having no entry.
            ILog.e("Utils", "key.allurl is not a JSON array: " + e.getMessage());
        }
        return null;
    }

    /**
     * Fields sent with every request.
     */
    public static JSONObject baseJson() {
        JSONObject json = new JSONObject();
        try {
            // Each missing setting reads as "", so every field is always present.
            json.put("userid", SPUtil.getString("key.userid"));
            json.put("password", SPUtil.getString("key.password"));
            json.put("version", getVersionName());
            json.put("lang", SPUtil.getString("key.lang"));
            json.put("location", SPUtil.getString("key.location"));
            json.put("postlocations", SPUtil.getString("key.postlocations"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Today's date, e.g. "2024-05-31".
     */
    public static String getTime() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    public static boolean isServiceWorked(String className) {
        ActivityManager manager = (ActivityManager) AccelInit.getContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null || className == null) {
            return false;
        }
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        if (services == null) {
            return false;
        }
        for (ActivityManager.RunningServiceInfo info : services) {
            if (info.service != null && className.equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static String getVersionName() {
        try {
            Context context = AccelInit.getContext();
            String name = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * First address of the stored entry for a web page (e.g. "help", "policy"), "" when absent.
     */
    public static String getWebViewUrl(String name) {
        JSONObject entry = findEntry(name, null);
        if (entry == null) {
            return "";
        }
        // The url may list several addresses separated by commas. Only the first is used, trimmed:
        // " a , b" gives "a".
        return entry.optString("url", "").split(",")[0].trim();
    }

    /**
     * Checks ip and returns the fastest ip of the current round so far. A round is total calls;
     * the call after it starts a new round. Unreachable ips count as slowest, so with none
     * reachable the round's first ip is kept.
     */
    public static String pingIP(String ip, int total) {
        // Long.MAX_VALUE stands for an empty ip, an unreachable one, or one whose lookup failed.
        long time = Long.MAX_VALUE;
        try {
            long start = System.nanoTime();
            if (!TextUtils.isEmpty(ip) && InetAddress.getByName(ip).isReachable(PING_TIMEOUT)) {
                time = System.nanoTime() - start;
            }
        } catch (Exception e) {
            ILog.e("Utils", "ping " + ip + ": " + e.getMessage());
        }
        // The lock lets threads that ping at the same time share one round.
        synchronized (Utils.class) {
            if (pingCount == 0) {
                pingBestIp = null;
                pingBestTime = Long.MAX_VALUE;
            }
            // The first call of a round always takes its ip. The comparison is strict, so on a tie
            // the earlier ip stays. Example with total 3: A unreachable, B at 20 ms, C at 10 ms
            // returns A, then B, then C. A fourth call starts afresh.
            if (pingBestIp == null || time < pingBestTime) {
                pingBestIp = ip;
                pingBestTime = time;
            }
            pingCount++;
            String best = pingBestIp;
            // With total of 1 or less, every call is its own round.
            if (pingCount >= total) {
                pingCount = 0;
            }
            ILog.e("Utils", "ping " + ip + " -> best " + best);
            return best;
        }
    }
}
