/*
 * Runs a VPN whose data path is two native processes: ss-local, started from a JSON config written
 * to the app's data directory, and tun2socks, which receives the tunnel's file descriptor over a
 * Unix socket and forwards its packets to ss-local's local SOCKS port. Clients bind with the
 * "com.accel.video.SERVICE" action and drive it through use or useSync; both end in apply, which
 * stops any running connection before starting a new one. Every state change and, once connected,
 * a traffic report each second go to the registered callbacks under the callbacks lock.
 */
package com.green.marmot.vpn;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.net.VpnService;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import com.green.marmot.IShadowsocksService;
import com.green.marmot.IShadowsocksServiceCallback;
import com.green.marmot.SkyLinkInit;
import com.green.marmot.vpn.database.Profile;
import com.green.marmot.vpn.utils.TrafficMonitor;
import com.green.marmot.vpn.utils.Utils;

import eu.chainfire.libsuperuser.Shell;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The VPN: ss-local speaks to the server, tun2socks carries the tunnel's packets to ss-local.
 * States: 1 connecting, 2 connected, 3 stopping, 4 stopped.
 */
public class AccelVpnService extends VpnService {
    private static final String TAG = "AccelVpnService";
    /**
     * The same value goes to the tunnel builder and to tun2socks' --tunmtu so both sides agree on
     * packet size.
     */
    private static final int VPN_MTU = 1500;

    /**
     * Starts at 4, stopped. Volatile because the binder's getState reads it without taking any
     * lock.
     */
    private volatile int state = 4;
    private final RemoteCallbackList<IShadowsocksServiceCallback> callbacks = new RemoteCallbackList<>();
    /**
     * One thread, so queued use calls run one at a time in the order they arrived.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final TrafficMonitor traffic = new TrafficMonitor();
    private ParcelFileDescriptor conn;
    private AccelNotification notification;
    private Timer timer;
    /**
     * Per-uid byte counters taken at connect time; each report subtracts them so totals count from
     * the start of this connection.
     */
    private long txBase;
    private long rxBase;

    public final IShadowsocksService.Stub binder = new IShadowsocksService.Stub() {
        @Override
        public int getState() {
            return state;
        }

        @Override
        public void registerCallback(IShadowsocksServiceCallback cb) {
            if (cb != null) {
                callbacks.register(cb);
            }
        }

        @Override
        public void unregisterCallback(IShadowsocksServiceCallback cb) {
            if (cb != null) {
                callbacks.unregister(cb);
            }
        }

        @Override
        public void use(int profileId) {
            // In process the oneway call arrives on the caller's thread, so the work moves here.
            worker.execute(() -> apply(profileId));
        }

        // Runs apply on the caller's thread, so the caller blocks until the connection is up or
        // has failed.
        @Override
        public void useSync(int profileId) {
            apply(profileId);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Only the app's own action gets this binder; any other intent, including the system's VPN
        // binding, gets VpnService's default.
        if (intent != null && "com.accel.video.SERVICE".equals(intent.getAction())) {
            return binder;
        }
        return super.onBind(intent);
    }

    public int getState() {
        return state;
    }

    @Override
    public void onRevoke() {
        // Called when the VPN is taken away, e.g. by another VPN app; stopRunner also ends the
        // native processes.
        stopRunner();
        super.onRevoke();
    }

    @Override
    public void onDestroy() {
        stopRunner();
        // shutdown lets queued apply calls finish but accepts no new ones; kill then drops every
        // callback registration.
        worker.shutdown();
        callbacks.kill();
        super.onDestroy();
    }

    /**
     * -1 stops; any other id connects with that profile, ending a running connection first.
     */
    private synchronized void apply(int profileId) {
        if (profileId == -1) {
            stopRunner();
            return;
        }
        Profile profile = SkyLinkInit.getProfileManager().getProfile(profileId);
        if (profile == null) {
            Log.e(TAG, "no profile " + profileId);
            return;
        }
        // Stopping first means the killall in stopRunner cannot hit the processes this start is
        // about to launch.
        stopRunner();
        startRunner(profile);
    }

    private synchronized void startRunner(Profile profile) {
        // State 1 goes out before any work, so clients see connecting even when a step below fails
        // and stopRunner then moves it to 3 and 4.
        changeState(1);
        String dataDir = getApplicationInfo().dataDir;
        try {
            writeConfig(profile, new File(dataDir, "ss-local-vpn.conf"));
        } catch (IOException | JSONException e) {
            Log.e(TAG, "config: " + e);
            stopRunner();
            return;
        }
        // A return of anything but 0 counts as failure. The .pid path passed here is one of the
        // files stopRunner deletes.
        int rc = com.green.marmot.System.exec(dataDir + "/ss-local -c " + dataDir + "/ss-local-vpn.conf -f "
                + dataDir + "/ss-local-vpn.pid");
        if (rc != 0) {
            Log.e(TAG, "ss-local failed: " + rc);
            stopRunner();
            return;
        }
        try {
            conn = buildTunnel(profile);
        } catch (RuntimeException e) {
            // establish throws when consent is missing; a bad route or address throws too.
            Log.e(TAG, "tunnel: " + e);
        }
        // conn stays null both when establish returns null and when it threw, so this one check
        // covers both.
        if (conn == null) {
            Log.e(TAG, "no tunnel");
            stopRunner();
            return;
        }
        // The descriptor is read once so the tun2socks command and the sendfd call below refer to
        // the same tunnel.
        int fd = conn.getFd();
        String sockPath = dataDir + "/sock_path";
        com.green.marmot.System.exec(dataDir + "/tun2socks --netif-ipaddr 26.26.26.2 --netif-netmask 255.255.255.0"
                + " --socks-server-addr 127.0.0.1:" + profile.localPort + " --tunfd " + fd + " --tunmtu " + VPN_MTU
                + " --sock-path " + sockPath + " --loglevel 3 &");
        // tun2socks takes a moment to listen on its socket.
        boolean sent = false;
        // Up to 30 tries 100 ms apart, about 3 seconds; an interrupt ends the waiting early and
        // leaves sent false, so it counts as failure.
        for (int i = 0; i < 30 && !sent; i++) {
            sent = com.green.marmot.System.sendfd(fd, sockPath) == 0;
            if (!sent) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        if (!sent) {
            Log.e(TAG, "sendfd failed");
            stopRunner();
            return;
        }
        // The notification appears only after the descriptor reached tun2socks, right before state
        // 2.
        notification = new AccelNotification(this, profile.name, true);
        changeState(2);
        // Traffic starts last so its baseline is taken once the tunnel is live.
        startTraffic();
    }

    private ParcelFileDescriptor buildTunnel(Profile profile) {
        Builder builder = new Builder();
        builder.setSession(profile.name).setMtu(VPN_MTU).addAddress("26.26.26.1", 24);
        // "all" or "global" sends every IPv4 address into the tunnel; any other value names the
        // list files/route/<route>.txt, and a missing file adds no route at all.
        if ("all".equals(profile.route) || "global".equals(profile.route)) {
            builder.addRoute("0.0.0.0", 0);
        } else {
            addRoutes(builder, new File(getFilesDir(), "route/" + profile.route + ".txt"));
        }
        // Per-app rules need Lollipop. For example individual "com.x\n\n com.y " yields com.x and
        // com.y after trim, with the empty line skipped.
        if (profile.proxyApps && Utils.isLollipopOrAbove() && profile.individual != null) {
            for (String pkg : profile.individual.split("\n")) {
                pkg = pkg.trim();
                if (pkg.isEmpty()) {
                    continue;
                }
                try {
                    if (profile.byPass) {
                        builder.addDisallowedApplication(pkg);
                    } else {
                        builder.addAllowedApplication(pkg);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    Log.e(TAG, "no package " + pkg);
                }
            }
        }
        // Null when the user has not granted VPN permission for this app.
        return builder.establish();
    }

    /**
     * One CIDR (a.b.c.d/n) a line; lines that are not one are skipped.
     */
    private void addRoutes(Builder builder, File file) {
        if (!file.isFile()) {
            return;
        }
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] cidr = line.trim().split("/");
                if (cidr.length != 2) {
                    continue;
                }
                try {
                    builder.addRoute(cidr[0], Integer.parseInt(cidr[1]));
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "bad route " + line);
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "routes: " + e);
        }
    }

    private void writeConfig(Profile profile, File file) throws IOException, JSONException {
        JSONObject config = new JSONObject()
                .put("server", profile.host)
                .put("server_port", profile.remotePort)
                .put("local_address", "127.0.0.1")
                .put("local_port", profile.localPort)
                .put("password", profile.password)
                .put("method", profile.method)
                .put("timeout", 600);
        // Replaces any earlier file; the stream is closed before ss-local is started to read it.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(config.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private void startTraffic() {
        int uid = Process.myUid();
        // Math.max turns the -1 that TrafficStats returns when counting is unsupported into 0.
        txBase = Math.max(0, TrafficStats.getUidTxBytes(uid));
        rxBase = Math.max(0, TrafficStats.getUidRxBytes(uid));
        traffic.reset();
        // A daemon timer, so it does not keep the process alive; the first run comes after 1 s,
        // then one each second.
        timer = new Timer(true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Bytes since connect, never negative; e.g. a base of 5000 and a reading of 9000
                // give 4000.
                long tx = Math.max(0, TrafficStats.getUidTxBytes(uid) - txBase);
                long rx = Math.max(0, TrafficStats.getUidRxBytes(uid) - rxBase);
                synchronized (callbacks) {
                    // Checked under the lock changeState takes, so nothing is sent once stopping.
                    if (state != 2) {
                        return;
                    }
                    traffic.update(tx, rx);
                    broadcast(cb -> cb.trafficUpdated(traffic.txRate, traffic.rxRate, traffic.txTotal,
                            traffic.rxTotal));
                }
            }
        }, 1000, 1000);
    }

    /**
     * Ends processes, tunnel and notification; does nothing when already stopped.
     */
    private synchronized void stopRunner() {
        // Repeated calls from apply, onRevoke and onDestroy therefore do nothing after the first
        // one has finished.
        if (state == 4) {
            return;
        }
        // State 3 is set under the callbacks lock, so a timer run that starts after this sees
        // state != 2 and sends nothing.
        changeState(3);
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        String dataDir = getApplicationInfo().dataDir;
        // Ends the processes by name and removes the config, pid and socket files so the next
        // start writes fresh ones.
        Shell.SH.run(new String[]{"killall ss-local", "killall tun2socks", "rm -f " + dataDir + "/ss-local-vpn.conf "
                + dataDir + "/ss-local-vpn.pid " + dataDir + "/sock_path"});
        if (conn != null) {
            // A close error is ignored; conn is cleared either way so the next start builds a new
            // tunnel.
            try {
                conn.close();
            } catch (IOException ignored) {
            }
            conn = null;
        }
        if (notification != null) {
            notification.destroy();
            notification = null;
        }
        changeState(4);
    }

    private void changeState(int s) {
        // The state and its broadcast change together under this lock, which the traffic timer
        // also takes, so no traffic report can land between a state change and its announcement.
        synchronized (callbacks) {
            state = s;
            broadcast(cb -> cb.stateChanged(s, null));
        }
    }

    /**
     * Lets a lambda call a callback method that declares RemoteException.
     */
    private interface Call {
        void on(IShadowsocksServiceCallback cb) throws RemoteException;
    }

    /**
     * Call holding the callbacks lock. An in-process callback runs right here, so its failure is
     * logged like a remote one's and does not keep the others from their call.
     */
    private void broadcast(Call call) {
        // A RemoteCallbackList allows one open broadcast at a time, which is why callers hold the
        // callbacks lock; the finally keeps begin and finish paired even if a call throws
        // something not caught below.
        int n = callbacks.beginBroadcast();
        try {
            for (int i = 0; i < n; i++) {
                try {
                    call.on(callbacks.getBroadcastItem(i));
                } catch (RemoteException | RuntimeException e) {
                    Log.e(TAG, "callback: " + e);
                }
            }
        } finally {
            callbacks.finishBroadcast();
        }
    }
}
