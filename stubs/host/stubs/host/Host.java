// Stands in for the Android host under Robolectric: starts what the app starts, answers what it asks.
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.VpnService;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.green.marmot.activity.SlideHomeActivity;
import com.green.marmot.vpn.AccelVpnService;
import com.green.marmot.vpn.BaseActivity;
import com.yanzhenjie.permission.PermissionActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Does the Android host's part for the app under Robolectric, and nothing more: it starts the
 * activities and services the app starts, answers permission and VPN consent requests as the
 * user set here would, binds AccelVpnService when the app binds it and hands activity results
 * back. Intents for other apps (store, share, browser, settings) are kept in {@link #external}.
 */
public class Host {
    /**
     * Unlike Android, which asks the user, every permission request is answered here with this one
     * flag, so all permissions in a request are granted together or denied together.
     */
    public boolean allowPermissions = true;
    public boolean allowVpn = true;
    public boolean print = true;
    public final AccelVpnService vpnService;
    public final List<Intent> external = new ArrayList<>();
    public final List<Service> services = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Intent> requests = new ArrayList<>();
    private final List<Activity> started = new ArrayList<>();

    static {
        // Android's HttpURLConnection sends a Host header the app sets; the JDK's drops it unless allowed.
        System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
    }

    public Host() {
        vpnService = Robolectric.buildService(AccelVpnService.class).create().get();
        Intent bind = new Intent(app, AccelVpnService.class).setAction("com.accel.video.SERVICE");
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AccelVpnService.class), vpnService.onBind(bind));
    }

    public <T extends Activity> T launch(Class<T> cls) {
        return cls.cast(start(new Intent(app, cls), null));
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Home is on top and shows the line list: its loader closes then (the layout's own text shows before). */
    public boolean homeShown() {
        return top() instanceof SlideHomeActivity && !((Dialog) ReflectionHelpers.getField(top(), "loading")).isShowing();
    }

    /** Lets up to ms of real and looper time pass until done holds, doing the host's part. */
    public boolean runUntil(BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            handleStarted();
            handleFinished();
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    public void run(long ms) {
        runUntil(() -> false, ms);
    }

    /**
     * Waits for the requests the started screens still run (a retry can outlive the run that sent
     * it), so that none answers into the next run; the backend must still be up.
     */
    public void stop() throws InterruptedException {
        for (Activity activity : started) {
            if (activity instanceof BaseActivity) {
                ExecutorService exec = ReflectionHelpers.getField(activity, "exec");
                exec.shutdown();
                exec.awaitTermination(30, TimeUnit.SECONDS);
            }
        }
    }

    private Activity start(Intent intent, Intent request) {
        Activity caller = top();
        if (caller != null) {
            stack.get(stack.size() - 1).pause();
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            stack.add(controller);
            started.add(controller.get());
            requests.add(request);
            if (controller.get() instanceof PermissionActivity) {
                answerPermissions(controller.get());
            } else {
                show(controller.get());
            }
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void handleStarted() {
        ShadowApplication shadowApp = shadowOf(app);
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                // Every start intent builds a fresh service instance, created and started with
                // startId 1. Android instead reuses a running instance and counts up its startId.
                services.add(Robolectric.buildService(cls, intent).create().startCommand(0, 1).get());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        while ((intent = shadowApp.getNextStartedActivity()) != null) {
            Activity caller = top();
            ShadowActivity.IntentForResult forResult = caller == null ? null : shadowOf(caller).peekNextStartedActivityForResult();
            Intent request = null;
            if (forResult != null && forResult.intent.filterEquals(intent)) {
                shadowOf(caller).getNextStartedActivityForResult();
                request = intent;
            }
            ComponentName component = intent.getComponent();
            // Android shows its own VPN consent dialog here. This host answers at once from
            // allowVpn and hands the result straight back to the caller's onActivityResult.
            Intent consent = VpnService.prepare(app);
            if (consent != null && consent.filterEquals(intent)) {
                // The system's VPN consent dialog, answered as the user would.
                if (allowVpn) {
                    ShadowVpnService.setPrepareResult(null);
                }
                shadowOf(caller).receiveResult(intent, allowVpn ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
            } else if (component != null && component.getPackageName().equals(app.getPackageName())) {
                start(intent, request);
            } else {
                // Intents for other packages are only recorded and never launched. Android would
                // open the other app, or throw ActivityNotFoundException if none matches.
                external.add(intent);
            }
        }
    }

    private void handleFinished() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity activity = stack.get(i).get();
            if (!activity.isFinishing()) {
                continue;
            }
            ActivityController<? extends Activity> controller = stack.remove(i);
            Intent request = requests.remove(i);
            controller.pause().stop().destroy();
            Activity caller = top();
            if (caller != null && i == stack.size()) {
                if (request != null) {
                    shadowOf(caller).receiveResult(request, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
                }
                stack.get(stack.size() - 1).resume();
            }
        }
    }

    /**
     * Unlike Android, no permission dialog appears. The request is answered as soon as
     * PermissionActivity has been set up.
     */
    private void answerPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) {
            return;
        }
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, allowPermissions ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allowPermissions) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** Prints the texts the activity (and a dialog over it) shows; saves a picture with native graphics. */
    public void show(Activity activity) {
        if (!print) {
            return;
        }
        List<String> texts = new ArrayList<>();
        View root = activity.getWindow().getDecorView();
        collect(root, texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            texts.add("[dialog]");
            collect(dialog.getWindow().getDecorView(), texts);
        }
        System.out.println("== " + activity.getClass().getSimpleName() + " == " + String.join(" | ", texts));
        if ("NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File("target/screens/" + activity.getClass().getSimpleName() + ".png");
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                System.out.println("   picture: " + file.getAbsolutePath());
            } catch (Exception e) {
                System.out.println("   no picture: " + e);
            }
        }
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
