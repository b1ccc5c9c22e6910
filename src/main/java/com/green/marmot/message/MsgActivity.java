/*
 * Shows a paged message thread with the server and lets the user post to it. initDatas asks the
 * "guestbook" endpoint for page index, holding pagesize rows. It merges the reply according to the
 * pending flag: isRefresh reloads page 1 from scratch, while isLoadMore puts the next page above
 * the rows already shown. The shown rows are spread across two lists, msglist and loadList, and
 * each merge hands one of them to the adapter. sendMsg posts to "sendmessage" and, on success,
 * appends the text as a user row at the end.
 */
package com.green.marmot.message;

import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.green.marmot.R;
import com.green.marmot.vpn.BaseActivity;
import com.jalradex.netlib.impl.MyRequest;
import com.jalradex.netlib.impl.NetCallBack;
import com.jalradex.netlib.impl.NetResult;
import com.jalradex.netlib.model.ModelParams;
import com.jalradex.netlib.recyclerview.XRecyclerView;
import com.jalradex.netlib.utils.T;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MsgActivity extends BaseActivity implements View.OnClickListener {

    private FrameLayout iv_back;
    private RelativeLayout rl_content;

    private XRecyclerView mRecyclerView;
    private LinearLayoutManager layoutManager;
    private MyMsgAdapter adapter;
    private Button bt_send;
    private EditText et_des;
    /**
     * index is the page number sent as "page". It starts at 0, so the first pull-down asks for
     * page 1, and each empty or failed pull steps it back. pagesize also decides which merge
     * branch a pull-down takes.
     */
    private int index = 0, pagesize = 15;
    /**
     * These flags mark which kind of request is in flight and choose how its response is merged.
     * A response is merged once: as the reload while isRefresh is set, else as the pull-down.
     */
    private boolean isRefresh = false, isLoadMore = false;
    /**
     * msglist and loadList together hold the shown rows. Which one the adapter holds changes with
     * each merge, and loadShownRows gathers them all into loadList.
     */
    private ArrayList<MsgBean> msglist = new ArrayList<>();
    private ArrayList<MsgBean> loadList = new ArrayList<>();


    @Override
    protected int setLayoutId() {
        return R.layout.test_activity;
    }


    private XRecyclerView.LoadingListener listener = new XRecyclerView.LoadingListener() {

        @Override
        public void onRefresh() {
            // A pull-down asks for the next page number and marks a load-more merge, so it fetches
            // a further page rather than reloading.
            index++;
            isLoadMore = true;
            initDatas();

        }

        @Override
        public void onLoadMore() {
            // isLoadMore stays set after a successful pull-down. So the first load-more after one
            // only stops the spinner and clears the flag a second later; the next load-more
            // reloads page 1.
            if (isLoadMore) {
                if (mRecyclerView != null) {
                    mRecyclerView.loadMoreComplete();
                }
                // 延迟一秒后重置加载标志
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        isLoadMore = false;
                    }
                }, 1000);
            } else {
                //刷新
                index = 1;
                // Reload path: page 1 with isRefresh set. The response handler then clears both
                // lists before filling loadList.
                isRefresh = true;
                initDatas();
            }
        }
    };


    @Override
    public void initView() {
        iv_back = findViewById(R.id.iv_back);
        iv_back.setOnClickListener(this);
        rl_content = findViewById(R.id.rl_content);
        mRecyclerView = findViewById(R.id.rl_list);
        et_des = findViewById(R.id.et_des);
        bt_send = findViewById(R.id.bt_send);
        bt_send.setOnClickListener(this);
        adapter = new MyMsgAdapter(MsgActivity.this, msglist);
        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setRefreshProgressStyle(22);
        mRecyclerView.setLoadingMoreProgressStyle(7);
        mRecyclerView.setArrowImageView(R.mipmap.iconfont_downgrey);
        mRecyclerView.getDefaultRefreshHeaderView().setRefreshTimeVisible(true);//设置顶部下拉刷新视图时间是否显示
        mRecyclerView.setLimitNumberToCallLoadMore(0);//设置数量阀值之内，出现上拉加载
        mRecyclerView.setLoadingMoreEnabled(true);//设置是否启用上拉加载
        mRecyclerView.setLoadingListener(listener);
        mRecyclerView.setAdapter(adapter);
        mRecyclerView.refresh();
        et_des.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    sendMsg();
                }
                // Returning false lets the default editor action run as well, after the send.
                return false;
            }
        });



    }

    /**
     * Builds the paging parameters from the current fields; for example, index 2 gives page "2"
     * and pagesize "15". Both listener paths change index before calling initDatas, which builds
     * these.
     */
    private ModelParams[] setParams() {
        ModelParams[] params = new ModelParams[2];
        ModelParams param1 = new ModelParams();
        param1.setKey("page");
        param1.setValue(index + "");
        params[0] = param1;
        ModelParams param2 = new ModelParams();
        param2.setKey("pagesize");
        param2.setValue(pagesize + "");
        params[1] = param2;
        return params;
    }


    public void initDatas() {
        // Shown before the request and dismissed first in every callback case, so each request
        // pairs one show with one dismiss.
        loading.show();
        MyRequest request = new MyRequest(setParams(), "guestbook");
        request.setCallBack(new NetCallBack() {
            @Override
            public void NetResult(int flag, String... values) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loading.dismiss();
                        switch (flag) {
                            case NetResult.RESULT_SUCCESS:
                                try {
                                    JSONArray array = new JSONObject(values[0]).getJSONArray("list");
                                    MsgBean serviceBean = null;
                                    if (isRefresh) {
                                        isRefresh = false;
                                        // Both lists are emptied so the reloaded page replaces
                                        // everything. Afterwards loadList holds all the shown rows
                                        // and msglist none.
                                        loadList.clear();
                                        msglist.clear();
                                        if (mRecyclerView != null) {
                                            mRecyclerView.loadMoreComplete();
                                        }
                                        // Walks the page backwards, so the page's last row is
                                        // shown first; a page [c, b, a] is shown as [a, b, c].
                                        for (int i = array.length() - 1; i >= 0; i--) {
                                            serviceBean = new MsgBean();
                                            JSONObject obj = array.getJSONObject(i);

                                            String content = obj.getString("content");
                                            int is_user = obj.getInt("is_user");
                                            serviceBean.setContent(content);
                                            serviceBean.setMsgId(obj.getString("id"));
                                            serviceBean.setIs_user(is_user);
                                            loadList.add(serviceBean);
                                        }
                                        adapter.setdata(loadList);
                                        // Scrolls to the end so the last row of the reloaded page
                                        // is in view.
                                        layoutManager.scrollToPositionWithOffset(loadList.size(), 0);
                                    } else if (isLoadMore) {
                                        // An else: with both flags set, the reload's page is
                                        // merged once and the pull-down's page follows alone.
                                        if (mRecyclerView != null) {
                                            // The pull-down spinner is stopped before any outcome
                                            // is handled, including an empty page.
                                            mRecyclerView.refreshComplete();
                                        }
                                        if (array.length() == 0) {
                                            // An empty first page shows no toast; an empty later
                                            // page shows a fixed toast.
                                            if (index != 1) {
                                                T.showShort("\u6ca1\u6709\u66f4\u591a\u6570\u636e\u5566");
                                            }
                                            // Steps back so the next pull asks for the same page;
                                            // for example, an empty page 3 leaves index at 2, and
                                            // the next pull asks for page 3 again. isLoadMore
                                            // stays set.
                                            index--;
                                            return;
                                        }
                                        // With 1 to pagesize rows in msglist, msglist first takes
                                        // all shown rows and loadList is emptied; loadList then gets
                                        // the reversed page followed by msglist. For example,
                                        // loadList [A, B], msglist [B] and page [d, c] give
                                        // [c, d, A, B].
                                        if (msglist.size() > 0 && msglist.size() <= pagesize) {
                                            loadList.removeAll(msglist);
                                            msglist.addAll(0, loadList);
                                            loadList.clear();
                                            for (int i = array.length() - 1; i >= 0; i--) {
                                                serviceBean = new MsgBean();
                                                JSONObject obj = array.getJSONObject(i);
                                                String content = obj.getString("content");
                                                int is_user = obj.getInt("is_user");
                                                serviceBean.setMsgId(obj.getString("id"));
                                                serviceBean.setContent(content);
                                                serviceBean.setIs_user(is_user);
                                                loadList.add(serviceBean);
                                            }

                                            loadList.addAll(msglist);
                                            adapter.setdata(loadList);
                                        } else {

                                            // Otherwise loadList first takes all shown rows and
                                            // msglist is emptied; msglist then gets the reversed page
                                            // followed by all of loadList. The view jumps to the end
                                            // only when nothing was shown.
                                            loadShownRows();
                                            msglist.clear();
                                            for (int i = array.length() - 1; i >= 0; i--) {
                                                serviceBean = new MsgBean();
                                                JSONObject obj = array.getJSONObject(i);
                                                String content = obj.getString("content");
                                                int is_user = obj.getInt("is_user");
                                                serviceBean.setMsgId(obj.getString("id"));
                                                serviceBean.setContent(content);
                                                serviceBean.setIs_user(is_user);
                                                msglist.add(serviceBean);
                                            }
                                            msglist.addAll(loadList);
                                            adapter.setdata(msglist);
                                            if (loadList.size() == 0) {
                                                layoutManager.scrollToPositionWithOffset(msglist.size(), 0);
                                            }
                                        }

                                    }

                                } catch (JSONException e) {
                                    // If "list" is missing, neither flag changes. If a row fails
                                    // to parse, the lists may be left partly filled.
                                    e.printStackTrace();
                                }

                                break;
                            case NetResult.RESULT_TIMEOUT:
                                // Flag 1 shows a fixed failure toast. A pending refresh keeps all
                                // shown rows in loadList, clears msglist and stops the load-more
                                // spinner that started it. Else a pending pull-down stops its
                                // spinner and steps index back, so the next pull asks for the
                                // same page; load-more stays enabled.
                                T.showToast("\u8bf7\u6c42\u5931\u8d25");
                                if (isRefresh) {
                                    loadShownRows();
                                    adapter.setdata(loadList);
                                    msglist.clear();
                                    isRefresh = false;
                                    if (mRecyclerView != null) {
                                        mRecyclerView.loadMoreComplete();
                                    }
                                } else if (isLoadMore) {
                                    isLoadMore = false;
                                    index--;
                                    if (mRecyclerView != null) mRecyclerView
                                            .refreshComplete();
                                    mRecyclerView.setNoMore(false);
                                }
                                break;

                            // Same recovery as a timeout, but the toast is shown after the reset
                            // and uses the first value the callback passed instead of fixed text.
                            case NetResult.RESULT_FAILED:
                                if (isRefresh) {
                                    loadShownRows();
                                    adapter.setdata(loadList);
                                    msglist.clear();
                                    isRefresh = false;
                                    if (mRecyclerView != null) {
                                        mRecyclerView.loadMoreComplete();
                                    }
                                } else if (isLoadMore) {
                                    isLoadMore = false;
                                    index--;
                                    if (mRecyclerView != null) mRecyclerView
                                            .refreshComplete();
                                   mRecyclerView.setNoMore(false);
                                }
                                T.showToast(values[0]);
                                break;

                            default:
                                break;

                        }
                    }
                });
            }
        });
        exec.submit(request);

    }

    @Override
    protected void initImmersionBar() {
        super.initImmersionBar();
        // Runs after the base setup, so these bar settings are applied on top of it.
        mImmersionBar.navigationBarColor(R.color.black).fullScreen(true).statusBarDarkFont(true).init();
    }

    @Override
    public void initData() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.bt_send:
                sendMsg();
                break;

        }
    }

    private void sendMsg() {
        // Uses the trimmed text; blank input sends nothing and shows no loading dialog.
        String trim = et_des.getText().toString().trim();
        if (!trim.isEmpty()) {
            loading.show();
            MyRequest request = new MyRequest(setSendParams(trim), "sendmessage");
            request.setCallBack(new NetCallBack() {
                @Override
                public void NetResult(int flag, String... values) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Dismissed before the switch, so every outcome, the default case
                            // included, closes it.
                            loading.dismiss();
                            switch (flag) {
                                case NetResult.RESULT_SUCCESS:
                                    try {
                                        JSONObject object = new JSONObject(values[0]);
                                        // errmsg must be present. A reply without it throws before
                                        // the row is added, so nothing new is shown and the text
                                        // stays in the box.
                                        T.showToast(object.getString("errmsg"));
                                        // The new row gets only its content and is_user 1; it has
                                        // no id.
                                        MsgBean serviceBean = new MsgBean();
                                        serviceBean.setIs_user(1);
                                        serviceBean.setContent(trim);
                                        msglist.add(serviceBean);
                                        // msglist is moved to the end of loadList and shown, so a
                                        // second send shows no row twice. For example, loadList [A,
                                        // B] and msglist [B, new] give [A, B, new].
                                        loadShownRows();
                                        adapter.setdata(loadList);
                                        layoutManager.scrollToPositionWithOffset(loadList.size(), 0);
                                        // Cleared only on success, so a failed or timed-out send
                                        // leaves the text in place for a retry.
                                        et_des.setText("");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    break;
                                case NetResult.RESULT_TIMEOUT:
                                    T.showToast("\u8bf7\u6c42\u5931\u8d25");
                                    break;

                                case NetResult.RESULT_FAILED:
                                    T.showToast(values[0]);
                                    break;

                                default:
                                    break;

                            }
                        }
                    });
                }
            });
            exec.submit(request);
        }
    }

    /**
     * Makes loadList hold every shown row in order: msglist always holds the last shown rows, and
     * loadList those before them (it may hold msglist's rows too).
     */
    private void loadShownRows() {
        // removeAll matches by equals, so any of msglist's rows already in loadList are dropped
        // before all of msglist is added at the end; this keeps each row once.
        loadList.removeAll(msglist);
        loadList.addAll(msglist);
    }

    /**
     * Builds a single "content" parameter holding the trimmed text.
     */
    private ModelParams[] setSendParams(String trim) {
        ModelParams[] params = new ModelParams[1];
        ModelParams param1 = new ModelParams();
        param1.setKey("content");
        param1.setValue(trim);
        params[0] = param1;

        return params;
    }
}
