/*
 * Tests of choosing a line: picking a row from the list opened from home, confirming a choice
 * while connected, a failed fetch with no cache, and home's PingIP choosing a reachable line.
 * row() lays the list out at 480×800 so a view holder exists for each visible position before it
 * is clicked.
 */
package com.green.marmot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ContextWrapper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.green.marmot.HomeRecycler.LineBean;
import com.green.marmot.activity.LineListActivity;
import com.green.marmot.activity.SlideHomeActivity;
import com.jalradex.netlib.utils.SPUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

public class LineListTest extends AppTestBase {

    @Test
    public void choosingTheSecondLineReturnsHomeWithItsCountry() {
        SlideHomeActivity home = home();
        SPUtil.putString("key.linelist", "");
        RecyclerView list = open(home);
        await(() -> list.getAdapter().getItemCount() >= 2);
        assertFalse(SPUtil.getString("key.linelist").isEmpty());
        View row = row(list, 1);
        assertEquals("Japan", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("Tokyo 01", ((TextView) row.findViewById(R.id.tv_des)).getText().toString());
        row.performClick();
        await(() -> host.top() == home);
        assertEquals("Japan", text(R.id.tv_country));
        // Choosing a row by hand also sets the shoudong flag.
        assertEquals("2", SPUtil.getString("key.lineselected"));
        assertTrue(SPUtil.getBoolean("shoudong", false));
    }

    @Test
    public void whileConnectedAChoiceIsConfirmedFirst() {
        SlideHomeActivity home = home();
        RecyclerView list = open(home);
        assertTrue(list.getAdapter().getItemCount() >= 2);
        // Marking the VPN as connected makes a row click ask for confirmation before switching.
        SPUtil.putBoolean("key.vpnstate", true);
        row(list, 1).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Disconnect the connected line and connect the new line?",
                ((TextView) dialog.findViewById(R.id.tv_content)).getText().toString());
        dialog.findViewById(R.id.btn_cancel).performClick();
        // Gives the dismissal time to finish.
        host.run(300);
        assertFalse(dialog.isShowing());
        assertTrue(host.top() instanceof LineListActivity);
        // After cancel the same row asks again.
        row(list, 1).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        // Each click builds a new dialog rather than reusing the cancelled one.
        assertNotSame(dialog, again);
        again.findViewById(R.id.btn_cancel).performClick();
        host.top().findViewById(R.id.tv_back).performClick();
        await(() -> host.top() == home);
        // Both cancels left the current line unchanged.
        assertEquals("Smart Connect", text(R.id.tv_country));
    }

    @Test
    public void aFailedFetchWithNoCacheToastsAndClosesTheLoader() {
        SlideHomeActivity home = home();
        SPUtil.putString("key.linelist", "");
        // A wrong password makes the list request fail. With the cache empty, the screen can only
        // toast and close its loader.
        SPUtil.putString("key.password", "wrong");
        open(home);
        Dialog loader = ShadowDialog.getLatestDialog();
        // The loader is built on the list activity itself.
        assertSame(host.top(), ((ContextWrapper) loader.getContext()).getBaseContext());
        await(() -> !loader.isShowing());
        assertEquals("Login failed, please restart the app.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pingIpMakesTheReachableLineCurrent() {
        SlideHomeActivity home = home();
        ArrayList<LineBean> lines = new ArrayList<>();
        for (String ip : new String[]{"nohost.invalid", "127.0.0.1"}) {
            LineBean line = new LineBean();
            line.setIp(ip);
            line.setLineid(ip);
            line.setCountry_name("Country of " + ip);
            lines.add(line);
        }
        home.PingIP(lines);
        await(() -> "127.0.0.1".equals(SPUtil.getString("key.lineselected")));
        assertEquals("Country of 127.0.0.1", text(R.id.tv_country));
    }

    private RecyclerView open(SlideHomeActivity home) {
        home.findViewById(R.id.rl_line).performClick();
        await(() -> host.top() instanceof LineListActivity);
        return host.top().findViewById(R.id.rl_line);
    }

    private View row(RecyclerView list, int position) {
        // Measuring and laying out makes the RecyclerView create view holders. Without it,
        // findViewHolderForAdapterPosition finds none.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
