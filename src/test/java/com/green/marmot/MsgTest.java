package com.green.marmot;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.green.marmot.message.MsgActivity;
import com.jalradex.netlib.recyclerview.XRecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MsgTest extends AppTestBase {
    private static final String WELCOME = "Marmot: Welcome to Marmot! Leave us a message here any time and our team will answer.";

    @Test
    public void sentMessagesShowAsMeAndStayAfterReopening() {
        open();
        assertEquals(Arrays.asList(WELCOME), rows());
        EditText input = host.top().findViewById(R.id.et_des);
        input.setText("  hello  ");
        host.top().findViewById(R.id.bt_send).performClick();
        await(() -> rows().contains("me: hello"));
        assertEquals("Thanks for your message, we will reply soon.", ShadowToast.getTextOfLatestToast());
        assertEquals("", input.getText().toString());
        input.setText("again");
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        await(() -> rows().contains("me: again"));
        List<String> shown = rows();
        assertEquals(Arrays.asList(WELCOME, "me: hello", "me: again"), shown);
        assertEquals("", input.getText().toString());

        ShadowToast.reset();
        input.setText("   ");
        host.top().findViewById(R.id.bt_send).performClick();
        host.run(500);
        assertEquals(shown, rows());
        assertEquals(0, ShadowToast.shownToastCount());

        host.top().finish();
        open();
        assertEquals(Arrays.asList(WELCOME, "me: hello", "me: again"), rows());
    }

    @Test
    public void pullingDownPagesInOlderMessagesAhead() {
        open();
        EditText input = host.top().findViewById(R.id.et_des);
        for (int i = 1; i <= 16; i++) {
            input.setText("m" + i);
            host.top().findViewById(R.id.bt_send).performClick();
            await(() -> input.length() == 0);
        }
        host.top().finish();
        XRecyclerView list = open();
        List<String> rows = rows();
        assertEquals(15, rows.size());
        assertEquals(Arrays.asList("me: m2", "me: m16"), Arrays.asList(rows.get(0), rows.get(14)));

        list.refresh();
        await(() -> rows().size() == 17);
        assertEquals(Arrays.asList(WELCOME, "me: m1", "me: m2"), rows().subList(0, 3));
        assertEquals("me: m16", rows().get(16));

        ShadowToast.reset();
        list.refresh();
        await(() -> "没有更多数据啦".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(17, rows().size());
    }

    /** Opens messages from home's menu item 1 and waits for the first page. */
    private XRecyclerView open() {
        if (host.top() == null) {
            home();
        }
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
