/*
 * Robolectric tests that run the real ss-local and tun2socks binaries from the app's data dir and
 * check connect, disconnect, refused consent, the runner activity and service, a dead binder,
 * switching lines and the rating prompt. Helpers read the service state and record state
 * callbacks, wait for the binaries, read the notification's big text and run shell commands
 * through libsuperuser. Processes are found by the data dir path in their command lines, so
 * endProcesses must run after each test or native processes would outlive it.
 */
package com.green.marmot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.green.marmot.activity.LineListActivity;
import com.green.marmot.activity.SlideHomeActivity;
import com.green.marmot.message.MsgActivity;
import com.green.marmot.vpn.AccelRunnerActivity;
import com.green.marmot.vpn.AccelRunnerService;
import com.jalradex.netlib.utils.SPUtil;

import eu.chainfire.libsuperuser.Shell;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** Test names stay short: tun2socks's socket path lies in the test's dataDir and must fit 108 bytes. */
public class VpnTest extends AppTestBase {

    @After
    public void endProcesses() {
        // Only this test's processes (their command lines name its dataDir), by pid.
        sh("kill $(pgrep -f " + dir() + "/) 2>/dev/null");
    }

    private String dir() {
        return app.getApplicationInfo().dataDir;
    }

    private String pids() {
        // Empty when no process of this test is left, which the tests await after a stop.
        return sh("pgrep -f " + dir() + "/");
    }

    private static String sh(String cmd) {
        // Output lines joined with newlines; no output gives an empty string.
        return String.join("\n", Shell.SH.run(new String[]{cmd}));
    }

    private int state() {
        // The tests await 2 after a connect and 4 after a stop or refusal.
        return host.vpnService.getState();
    }

    private List<Integer> states() throws Exception {
        // Callbacks arrive on other threads while await reads the list, hence a copy-on-write
        // list.
        List<Integer> states = new CopyOnWriteArrayList<>();
        // Only states after this call are recorded, so lineSwitch sees only the states of the
        // switch.
        host.vpnService.binder.registerCallback(new IShadowsocksServiceCallback.Stub() {
            public void stateChanged(int s, String msg) {
                states.add(s);
            }

            public void trafficUpdated(long a, long b, long c, long d) {
            }
        });
        return states;
    }

    private SlideHomeActivity installed() {
        SlideHomeActivity home = home();
        // Both binaries must be extracted and executable before a connect is clicked.
        await(() -> new File(dir(), "ss-local").canExecute() && new File(dir(), "tun2socks").canExecute());
        return home;
    }

    private String bigText() {
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        // String.valueOf on a null big text gives "null", not null, so a notification without one
        // still counts as present here.
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT));
    }

    @Test
    public void connectAndDisconnect() throws Exception {
        SlideHomeActivity home = installed();
        List<Integer> states = states();
        View status = home.findViewById(R.id.tv_status);
        status.performClick();
        await(() -> state() == 2);
        // A socket that opens shows ss-local listens on profile 1's local port.
        new Socket("127.0.0.1", SkyLinkInit.getProfileManager().getProfile(1).localPort).close();
        JSONObject conf = new JSONObject(new String(Files.readAllBytes(new File(dir(), "ss-local-vpn.conf").toPath())));
        assertEquals("127.0.0.1", conf.getString("server"));
        assertEquals(18388, conf.getInt("server_port"));
        assertEquals(SPUtil.getString("key.password"), conf.getString("password"));
        // Lists the files open in the tun2socks process through /proc, to prove it holds the tun0
        // path in the cache dir.
        String fds = sh("for f in /proc/$(pgrep -f " + dir() + "/tun2socks)/fd/*; do readlink $f; done");
        assertTrue(fds, fds.contains(new File(app.getCacheDir(), "tun0").getPath()));
        await(() -> bigText() != null && bigText().startsWith("Sending "));
        await(() -> "DISCONNECT".equals(text(R.id.tv_status)) && status.isClickable());
        assertTrue(SPUtil.getBoolean("key.vpnstate", false));
        assertEquals(1, SPUtil.getInt("connect_count", 0));
        await(() -> ((Map<?, ?>) ReflectionHelpers.getField(backend, "lineUses")).containsKey("1"));

        status.performClick();
        await(() -> states.size() == 4 && "CONNECT".equals(text(R.id.tv_status)));
        // A full connect and disconnect passes through 1, 2, 3, 4 in this order with no repeats.
        assertEquals(Arrays.asList(1, 2, 3, 4), states);
        await(() -> pids().isEmpty());
        // Disconnecting removes the config file and the notification as well as ending the
        // processes.
        assertFalse(new File(dir(), "ss-local-vpn.conf").exists());
        assertEquals(null, bigText());
    }

    @Test
    public void refusedConsent() {
        SlideHomeActivity home = installed();
        // host now refuses VPN consent, so the click cannot start the service.
        host.allowVpn = false;
        home.findViewById(R.id.tv_status).performClick();
        await(() -> home.findViewById(R.id.tv_status).isClickable()
                && home.findViewById(R.id.btn_connect).getVisibility() == View.VISIBLE);
        // Lets any late callbacks run before the final state is checked.
        host.run(500);
        assertEquals(4, state());
        assertFalse(SPUtil.getBoolean("key.vpnstate", true));
        assertEquals("CONNECT", text(R.id.tv_status));
    }

    @Test
    public void runnerActivity() {
        installed();
        // A null prepare result means consent is already given, so the runner can start the
        // service without asking.
        ShadowVpnService.setPrepareResult(null);
        host.launch(AccelRunnerActivity.class);
        await(() -> state() == 2 && !(host.top() instanceof AccelRunnerActivity));
    }

    @Test
    public void runnerService() {
        installed();
        // Without the null prepare result the runner service stops itself and the state ends at 4.
        AccelRunnerService refused = Robolectric.buildService(AccelRunnerService.class).create().get();
        await(() -> shadowOf(refused).isStoppedBySelf());
        assertEquals(4, state());
        ShadowVpnService.setPrepareResult(null);
        AccelRunnerService runner = Robolectric.buildService(AccelRunnerService.class).create().get();
        await(() -> shadowOf(runner).isStoppedBySelf());
        assertEquals(2, state());
    }

    @Test
    public void deadBinder() {
        SlideHomeActivity home = installed();
        home.findViewById(R.id.tv_status).performClick();
        await(() -> state() == 2);
        // Simulates the service binder dying while connected; the processes must end and the
        // activity must bind again.
        home.binderDied();
        await(() -> pids().isEmpty());
        await(() -> home.bgService != null);
        // The fresh bind still reports states: the stop's state 4 clears the stored switch.
        home.findViewById(R.id.tv_status).performClick();
        await(() -> !SPUtil.getBoolean("key.vpnstate", true));
    }

    @Test
    public void lineSwitch() throws Exception {
        SlideHomeActivity home = installed();
        home.findViewById(R.id.tv_status).performClick();
        await(() -> state() == 2);
        List<Integer> states = states();
        home.findViewById(R.id.rl_line).performClick();
        await(() -> host.top() instanceof LineListActivity);
        RecyclerView list = host.top().findViewById(R.id.rl_line);
        // Builds a row of view type 0 and binds it to adapter position 1, the second line, then
        // clicks it as a user would.
        RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(row, 1);
        row.itemView.performClick();
        // Confirms the switch in the dialog the row click opened.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        // The switch stops the service (4) and starts it again (2).
        await(() -> states.contains(4) && state() == 2);
        await(() -> "DISCONNECT".equals(text(R.id.tv_status)));
        await(() -> ((Map<?, ?>) ReflectionHelpers.getField(backend, "lineUses")).containsKey("2"));
        assertEquals("Japan", text(R.id.tv_country));
        JSONObject conf = new JSONObject(new String(Files.readAllBytes(new File(dir(), "ss-local-vpn.conf").toPath())));
        // The new config points at the second line's port.
        assertEquals(18389, conf.getInt("server_port"));
    }

    @Test
    public void ratePrompt() {
        SlideHomeActivity home = installed();
        // Four earlier connects set up the count that makes the rating prompt show on this one.
        SPUtil.putInt("connect_count", 4);
        home.findViewById(R.id.tv_status).performClick();
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals("Enjoying Marmot?", ((TextView) prompt.findViewById(R.id.tv_title)).getText().toString());
        // Cancelling the prompt leads to the message screen.
        prompt.findViewById(R.id.btn_cancel).performClick();
        await(() -> host.top() instanceof MsgActivity);
    }
}
