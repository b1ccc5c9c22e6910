/*
 * Robolectric tests of the home screen, run through AppTestBase's host and backend. They cover
 * first and cached launches, a failed login, update dialogs that depend on the version, the side
 * and popup menus, and the ad slideshow versus the banner. Helpers read the latest dialog's text,
 * set the reported version name, and capture intents sent to other apps through host.external.
 */
package com.green.marmot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.green.marmot.activity.SlideHomeActivity;
import com.green.marmot.activity.SplashActivity;
import com.green.marmot.message.MsgActivity;
import com.green.marmot.webview.WebActivity;
import com.green.marmot.widget.UIAlertView;
import com.jalradex.netlib.utils.SPUtil;
import com.jkb.slidemenu.SlideMenuLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

public class HomeTest extends AppTestBase {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void firstAndSecondLaunchShowTheFirstLine() {
        home();
        assertEquals("Smart Connect", text(R.id.tv_country));
        // This count is checked again at the end: the second launch must keep it at 1 and keep the
        // same userid.
        assertEquals(1, SPUtil.getInt("login_count", 0));
        String user = SPUtil.getString("key.userid");
        // The second launch shows the cached list at once, before the fresh one arrives (the
        // backend is back up while its requests still retry).
        SPUtil.putString("key.linelist", SPUtil.getString("key.linelist").replace("Smart Connect", "Cached"));
        host.top().finish();
        // With the backend down, the fresh list cannot arrive before the cached one is checked.
        backend.stop();
        home();
        assertEquals("Cached", text(R.id.tv_country));
        backend.start();
        await(() -> SPUtil.getString("key.linelist").contains("Smart Connect"));
        // The fresh list replaces the cached one, so its first line becomes current.
        await(() -> "Smart Connect".equals(text(R.id.tv_country)));
        // Lets late work finish before the userid and count are compared.
        host.run(500);
        assertEquals(user, SPUtil.getString("key.userid"));
        assertEquals(1, SPUtil.getInt("login_count", 0));
    }

    @Test
    public void failedLoginWithNoStoredUserShowsTheExitDialog() {
        home();
        host.top().finish();
        // With no stored user and no reachable backend, login fails. The expected dialog text then
        // appears on home's tv_content.
        SPUtil.putString("key.userid", "");
        backend.stop();
        host.launch(SplashActivity.class);
        await(() -> host.top() instanceof SlideHomeActivity && "登录失败，请退出重试".equals(dialogText(R.id.tv_content)));
    }

    @Test
    public void updateDialogsFollowTheClientVersion() {
        // At version 0.8 the upgrade dialog has no cancel button, and upgrade opens the help page
        // and finishes home. At 0.9.5 the dialog can be cancelled and home stays.
        version("0.8");
        SlideHomeActivity home = home();
        await(() -> "upgrade".equals(dialogText(R.id.btn_ok)));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, dialog.findViewById(R.id.btn_cancel).getVisibility());
        // external clicks the button and waits for the intent it sends out.
        Intent open = external(dialog.findViewById(R.id.btn_ok));
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("/page/help", open.getData().getPath());
        assertTrue(home.isFinishing());

        version("0.9.5");
        home = home();
        await(() -> "upgrade".equals(dialogText(R.id.btn_ok)));
        dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_cancel).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(home.isFinishing());
    }

    @Test
    public void menuItemsOpenWhatTheyShouldAndBackGoesHome() {
        SlideHomeActivity home = home();
        SlideMenuLayout menu = home.findViewById(R.id.slidingmenu);
        // btn_right toggles the left slide: the first click opens it and the second closes it.
        home.findViewById(R.id.btn_right).performClick();
        assertTrue(menu.isLeftSlideOpen());
        home.findViewById(R.id.btn_right).performClick();
        assertFalse(menu.isLeftSlideOpen());
        checkMenu(menu);
        // Type 0 at start showed no update dialog.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof UIAlertView));

        // A 100 px leftward swipe, from x 300 to 200, opens a popup with the same items, checked
        // by checkMenu.
        home.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 100, 0));
        home.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 200, 120, 0));
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        checkMenu(popup.getContentView());

        // Back sends a home-category intent instead of finishing the activity.
        home.onBackPressed();
        assertTrue(external(null).hasCategory(Intent.CATEGORY_HOME));
        assertFalse(home.isFinishing());
    }

    /**
     * Walks items 1 to 6 on the menu view. It checks messages, the market link with and without a
     * market app, the share chooser, the version check toast, and the help and policy web pages.
     */
    private void checkMenu(View menu) {
        menu.findViewById(R.id.tv_menu1).performClick();
        await(() -> host.top() instanceof MsgActivity);
        back();
        Intent market = external(menu.findViewById(R.id.tv_menu2));
        assertEquals(Uri.parse("market://details?id=" + app.getPackageName()), market.getData());
        // checkActivities(true) makes a start with no matching activity fail, so the second click
        // must take the app's toast path.
        shadowOf(app).checkActivities(true);
        ShadowToast.reset();
        menu.findViewById(R.id.tv_menu2).performClick();
        assertNotNull(ShadowToast.getLatestToast());
        shadowOf(app).checkActivities(false);
        // The shared intent is a chooser, and the real share intent sits in EXTRA_INTENT.
        Intent share = external(menu.findViewById(R.id.tv_menu3)).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("?userid=" + SPUtil.getString("key.userid")));
        ShadowToast.reset();
        menu.findViewById(R.id.tv_menu4).performClick();
        // The version check is asynchronous, so the test waits for the toast.
        await(() -> "It's the latest version.".equals(ShadowToast.getTextOfLatestToast()));
        String[] pages = {"/page/help", "/page/policy"};
        for (int i = 0; i < 2; i++) {
            menu.findViewById(i == 0 ? R.id.tv_menu5 : R.id.tv_menu6).performClick();
            await(() -> host.top() instanceof WebActivity);
            assertEquals(pages[i], Uri.parse(host.top().getIntent().getStringExtra("weburl")).getPath());
            back();
        }
    }

    @Test
    public void adSlideshowShowsTheStandInsAdsAndOpensTheirUrls() {
        SlideHomeActivity home = home();
        View ads = home.findViewById(R.id.slideshowView);
        await(() -> ads.getVisibility() == View.VISIBLE);
        // While the slideshow shows ads, the banner view stays hidden.
        assertEquals(View.GONE, home.findViewById(R.id.adView).getVisibility());
        ImageView image = (ImageView) ((android.view.ViewGroup) ads).getChildAt(0);
        await(() -> image.getDrawable() != null);
        assertEquals("/page/help", external(image).getData().getPath());
        // After 3 seconds the slideshow has moved to its second image, which opens the policy
        // page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("/page/policy", external(image).getData().getPath());
    }

    @Test
    public void bannerShowsWhenTheStandInHasNoFooterAds() throws Exception {
        backend.stop();
        File dir = tmp.newFolder();
        String data = new String(Files.readAllBytes(Paths.get("stubs/backend/backend.json")), "UTF-8");
        // Renames every "footer" token in the backend data, so no footer ads come back and the
        // banner is shown instead.
        Files.write(dir.toPath().resolve("backend.json"), data.replace("\"footer\"", "\"none\"").getBytes("UTF-8"));
        startBackend(dir);
        SlideHomeActivity home = home();
        // There is no visible signal that the ad request has finished, so the test just waits 1
        // second.
        host.run(1000);
        assertEquals(View.VISIBLE, home.findViewById(R.id.adView).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.slideshowView).getVisibility());
    }

    private void version(String name) {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = name;
    }

    private String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Gives null when there is no dialog, it is closed, or the view is not a TextView.
        View view = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(id);
        return view instanceof TextView ? ((TextView) view).getText().toString() : null;
    }

    /** Clicks the view (none: just waits) and returns the next intent for another app. */
    private Intent external(View view) {
        // The size is taken before the click so only later intents count. With a null view it just
        // waits for the next intent from any cause.
        int n = host.external.size();
        if (view != null) {
            view.performClick();
        }
        await(() -> host.external.size() > n);
        return host.external.get(n);
    }

    private void back() {
        host.top().finish();
        // Waits until home is on top again before the next step.
        await(() -> host.top() instanceof SlideHomeActivity);
    }
}
