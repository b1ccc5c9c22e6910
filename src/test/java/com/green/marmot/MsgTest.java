/*
 * Tests of the message screen against the backend's guestbook. They cover sending, and keeping,
 * the user's own messages, paging older messages in by pulling down, and recovery from failed or
 * overlapping requests. Helpers open the screen from home's menu, add team messages by reflection,
 * trigger a reload from the bottom, and read each row as "who: text" by binding a holder per
 * adapter position.
 */
package com.green.marmot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.green.marmot.message.MsgActivity;
import com.jalradex.netlib.recyclerview.XRecyclerView;
import com.jalradex.netlib.utils.SPUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

public class MsgTest extends AppTestBase {
    /**
     * The only row shown before anything is posted.
     */
    private static final String WELCOME = "Marmot: Welcome to Marmot! Leave us a message here any time and our team will answer.";

    @Test
    public void sentMessagesShowAsMeAndStayAfterReopening() {
        open();
        assertEquals(Arrays.asList(WELCOME), rows());
        EditText input = host.top().findViewById(R.id.et_des);
        // The padded text must appear trimmed, and the input must be cleared after sending.
        input.setText("  hello  ");
        host.top().findViewById(R.id.bt_send).performClick();
        await(() -> rows().contains("me: hello"));
        assertEquals("Thanks for your message, we will reply soon.", ShadowToast.getTextOfLatestToast());
        assertEquals("", input.getText().toString());
        input.setText("again");
        // The keyboard's send action sends as well as the button.
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        await(() -> rows().contains("me: again"));
        List<String> shown = rows();
        assertEquals(Arrays.asList(WELCOME, "me: hello", "me: again"), shown);
        assertEquals("", input.getText().toString());

        ShadowToast.reset();
        // A blank message is neither sent nor toasted, even after 500 ms.
        input.setText("   ");
        host.top().findViewById(R.id.bt_send).performClick();
        host.run(500);
        assertEquals(shown, rows());
        assertEquals(0, ShadowToast.shownToastCount());

        // Reopening loads from the backend again, so the sent rows must persist there.
        host.top().finish();
        open();
        assertEquals(Arrays.asList(WELCOME, "me: hello", "me: again"), rows());
    }

    @Test
    public void pullingDownPagesInOlderMessagesAhead() {
        open();
        List<String> expected = new ArrayList<>(Arrays.asList(WELCOME));
        // 30 team posts plus 16 own messages plus the welcome make 47 rows.
        for (int i = 1; i <= 30; i++) {
            post("x" + i);
            expected.add("Marmot: x" + i);
        }
        EditText input = host.top().findViewById(R.id.et_des);
        for (int i = 1; i <= 16; i++) {
            input.setText("m" + i);
            host.top().findViewById(R.id.bt_send).performClick();
            await(() -> input.length() == 0);
            expected.add("me: m" + i);
        }
        host.top().finish();
        XRecyclerView list = open();
        // The first page holds the newest 15 rows, indices 32 to 46.
        assertEquals(expected.subList(32, 47), rows());

        // Each older page goes ahead of all rows shown, whichever buffer holds them.
        for (int size : new int[]{30, 45, 47}) {
            list.refresh();
            await(() -> rows().size() >= size && !flag(list, "refreshing"));
            assertEquals(expected.subList(47 - size, 47), rows());
        }

        ShadowToast.reset();
        list.refresh();
        // Once all rows are shown, a further pull shows the no-more toast and leaves the rows
        // unchanged.
        await(() -> "没有更多数据啦".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(expected, rows());
    }

    @Test
    public void failedOrOverlappingRequestsMergeEachPageOnce() throws InterruptedException {
        open();
        List<String> expected = new ArrayList<>(Arrays.asList(WELCOME));
        // 19 posts plus the welcome make 20 rows, and the first page shows indices 5 to 19.
        for (int i = 1; i <= 19; i++) {
            post("x" + i);
            expected.add("Marmot: x" + i);
        }
        host.top().finish();
        XRecyclerView list = open();

        // A failed reload from the bottom stops the load-more spinner and keeps the rows shown.
        backend.stop();
        ShadowToast.reset();
        reloadFromBottom(list);
        await(() -> "The request is failed!".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(flag(list, "loadingData"));
        assertEquals(expected.subList(5, 20), rows());

        // A failed pull-down stops its spinner and the next pull asks for the same page.
        ShadowToast.reset();
        list.refresh();
        await(() -> "The request is failed!".equals(ShadowToast.getTextOfLatestToast()) && !flag(list, "refreshing"));
        // A failed pull must not be taken as having reached the end.
        assertFalse(flag(list, "noMore"));
        backend.start();
        list.refresh();
        // After the restart, the same pull brings rows 0 to 4.
        await(() -> rows().size() == 20);
        assertEquals(expected, rows());

        // A pull-down while the reload's answer waits: the reload's page is shown once, then the older one.
        ThreadPoolExecutor exec = ReflectionHelpers.getField(host.top(), "exec");
        await(() -> exec.getActiveCount() == 0);
        long done = exec.getCompletedTaskCount();
        reloadFromBottom(list);
        // The task runs on a pool thread, so the test polls real time rather than the host's
        // clock, for up to 20 seconds.
        long end = java.lang.System.currentTimeMillis() + 20000;
        while (exec.getCompletedTaskCount() == done && java.lang.System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        list.refresh();
        await(() -> rows().size() >= 20 && !flag(list, "refreshing"));
        assertEquals(expected, rows());
    }

    private static boolean flag(Object owner, String name) {
        return ReflectionHelpers.<Boolean>getField(owner, name);
    }

    /** Adds a message from the team to this user's guestbook on the backend. */
    private void post(String content) {
        // Calls the backend's message method with the stored userid, the content and 0.
        ReflectionHelpers.callInstanceMethod(backend, "message",
                ClassParameter.from(String.class, SPUtil.getString("key.userid")),
                ClassParameter.from(String.class, content), ClassParameter.from(int.class, 0));
    }

    /** Reaches the last row twice, as at the end of two flings: after a pull-down the first reach only clears its flag. */
    private void reloadFromBottom(XRecyclerView list) {
        // Scrolls to the last row and reports idle twice, 1100 ms apart, as two flings would.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        host.run(100);
        list.onScrollStateChanged(RecyclerView.SCROLL_STATE_IDLE);
        host.run(1100);
        list.onScrollStateChanged(RecyclerView.SCROLL_STATE_IDLE);
        // loadingData shows that the second idle report started a load.
        assertTrue(flag(list, "loadingData"));
    }

    /** Opens messages from home's menu item 1 and waits for the first page. */
    private XRecyclerView open() {
        // Home is launched only when no screen is shown yet.
        if (host.top() == null) {
            home();
        }
        // Waits until any closing message screen has left the top.
        await(() -> host.top() != null && !(host.top() instanceof MsgActivity));
        host.top().findViewById(R.id.tv_menu1).performClick();
        await(() -> host.top() instanceof MsgActivity && rows().size() > 0);
        return host.top().findViewById(R.id.rl_list);
    }

    /** The rows the list's adapter holds, as "who: text". */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private List<String> rows() {
        RecyclerView list = host.top().findViewById(R.id.rl_list);
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Binding a fresh holder for each position reads every row without needing a layout. A
            // visible tv_msgs marks one of the user's own messages.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(holder, i);
            boolean me = holder.itemView.findViewById(R.id.tv_msgs).getVisibility() == View.VISIBLE;
            rows.add(text(holder.itemView, me ? R.id.tv_msgs : R.id.tv_msg) + ": "
                    + text(holder.itemView, me ? R.id.tv_dess : R.id.tv_des));
        }
        return rows;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
