/*
 * Shows a list of connection lines and returns the one the user picks to the calling screen.
 * initData shows the JSON list cached under "key.linelist" at once and refreshes it in the
 * background, or, with no cache, shows a loading dialog and waits for lineCallback. Either path
 * passes the raw JSON to showLineList, which refills the shared lines list and hands it to the
 * adapter. A row tap, confirmed first when "key.vpnstate" is true, stores the line id under
 * "key.lineselected", puts the line's fields in an Intent with result code 1 and finishes.
 */
package com.green.marmot.activity;

import android.content.Intent;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.green.marmot.HomeRecycler.CountryAdapter;
import com.green.marmot.HomeRecycler.LineBean;
import com.green.marmot.R;
import com.green.marmot.vpn.BaseActivity;
import com.green.marmot.widget.UIAlertView;
import com.jalradex.netlib.impl.MyRequest;
import com.jalradex.netlib.impl.NetCallBack;
import com.jalradex.netlib.impl.NetResult;
import com.jalradex.netlib.utils.ILog;
import com.jalradex.netlib.utils.SPUtil;
import com.jalradex.netlib.utils.T;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LineListActivity extends BaseActivity {


    private RecyclerView rl_line;
    private CountryAdapter adapter;
    /**
     * The adapter receives this same list in initView, and showLineList refills it in place, so
     * the click handler's lines.get(position) reads whatever the latest parse produced.
     */
    private ArrayList<LineBean> lines = new ArrayList<>();
    ArrayList<LineBean> fastBean = new ArrayList<>();
    /**
     * -1 means no row is pending. A tap sets it to the row's position, and only the dialog's
     * cancel button resets it.
     */
    int tappedPosition = -1;



    /**
     * Used only when no cached list exists. The request runs through exec, so the result is posted
     * to the UI thread before any views or dialogs are touched.
     */
    private NetCallBack lineCallback = new NetCallBack() {
        @Override
        public void NetResult(final int flag, final String... values) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (flag) {
                        case NetResult.RESULT_SUCCESS:

                            try {
                                // The raw JSON is cached before parsing, so the next initData can
                                // show it at once. It is saved even if parsing later fails.
                                SPUtil.putString("key.linelist", values[0]);
                                showLineList(values[0]);
                                // showLineList schedules its own dismiss after 1000 ms but skips
                                // it when the JSON is malformed. This 2000 ms dismiss still closes
                                // the dialog in that case, and the isShowing check keeps a second
                                // dismiss harmless.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (loading.isShowing()) {
                                            loading.dismiss();
                                        }
                                    }
                                }, 2000);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        // Both failure branches leave the list as it was and only close the
                        // loading dialog. The failed branch toasts the message carried in
                        // values[0].
                        case NetResult.RESULT_TIMEOUT:
                            T.showToast("请求失败");
                            if (loading.isShowing()) {
                                loading.dismiss();
                            }
                            break;
                        case NetResult.RESULT_FAILED:
                            T.showToast(values[0]);
                            if (loading.isShowing()) {
                                loading.dismiss();
                            }
                            break;
                    }
                }
            });
        }
    };

    @Override
    public void initView() {
        rl_line = findViewById(R.id.rl_line);
        rl_line.setLayoutManager(new LinearLayoutManager(this));
        // The adapter is built over the lines field itself rather than a copy, so refills in
        // showLineList and setData act on one shared list.
        adapter = new CountryAdapter(this, lines);
        rl_line.setAdapter(adapter);
        adapter.setOnItemClickListener(new CountryAdapter.ItemClickListener() {

            @Override
            public void onItemClick(final int position) {
                // Repeat taps on the row last tapped are ignored. tappedPosition is set before any
                // dialog appears; "cancel" clears it, so the same row can be tapped again.
                if (tappedPosition == position) {
                    return;
                }
                tappedPosition = position;
                // The tapped row is kept, so a background refresh while the dialog is open cannot
                // change which line is returned.
                final LineBean bean = lines.get(position);

                // While the stored VPN state is true, switching lines asks for confirmation.
                // Otherwise the selection is returned at once.
                if (SPUtil.getBoolean("key.vpnstate", false)) {
                    final UIAlertView uiAlertView = new UIAlertView(LineListActivity.this);
                    uiAlertView.setCancelable(true);
                    uiAlertView.setTitle("Disconnect the connected line and connect the new line?");
                    uiAlertView.setBtn_cancel(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            tappedPosition = -1;
                            uiAlertView.dismiss();
                        }
                    },"cancel");

                    uiAlertView.setBtn_ok(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            uiAlertView.dismiss();
                            Intent intent = new Intent();
                            // Only the first row stores "shoudong" as false. For example, tapping
                            // position 2 stores true.
                            if (position == 0) {
                                SPUtil.putBoolean("shoudong", false);
                            } else {
                                SPUtil.putBoolean("shoudong", true);
                            }

                            // Storing the id makes showLineList mark this row as selected the next
                            // time the list is parsed.
                            SPUtil.putString("key.lineselected", bean.getLineid());
                            intent.putExtra("country_id", bean.getCountry_id());
                            intent.putExtra("line_id", bean.getLineid());
                            intent.putExtra("name", bean.getName());
                            intent.putExtra("country_name", bean.getCountry_name());
                            intent.putExtra("ip", bean.getIp());
                            intent.putExtra("port", bean.getPort());
                            // Result code 1 with these six extras is what the calling screen
                            // receives. finish is what closes this screen.
                            LineListActivity.this.setResult(1, intent);
                            LineListActivity.this.finish();
                        }
                    },"ok");
                    uiAlertView.show();
                }else{
                    Intent intent = new Intent();
                    if (position == 0) {
                        SPUtil.putBoolean("shoudong", false);
                    } else {
                        SPUtil.putBoolean("shoudong", true);
                    }

                    SPUtil.putString("key.lineselected", bean.getLineid());
                    intent.putExtra("country_id", bean.getCountry_id());
                    intent.putExtra("line_id", bean.getLineid());
                    intent.putExtra("name", bean.getName());
                    intent.putExtra("country_name", bean.getCountry_name());
                    intent.putExtra("ip", bean.getIp());
                    intent.putExtra("port", bean.getPort());
                    ILog.e("ip    :  ", " ============selected id  = " + bean.getIp());
                    LineListActivity.this.setResult(1, intent);
                    LineListActivity.this.finish();
                }
            }
        });

        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void initData() {
        getIntent().getStringExtra("host");
        final String s = SPUtil.getString("key.linelist", "");
        // An empty string means nothing has been cached yet. That case takes the else branch with
        // the loading dialog.
        if (!s.equals("")) {
            // Show the cached list right away, then refresh it quietly
            showLineList(s);
            // This refresh is silent: timeouts and failures are ignored and the cached list stays
            // on screen. On success the new JSON replaces both the cache and the shown rows.
            MyRequest request = new MyRequest("linelist");
            request.setCallBack(new NetCallBack() {
                @Override
                public void NetResult(final int flag, final String... values) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (flag == NetResult.RESULT_SUCCESS) {
                                SPUtil.putString("key.linelist", values[0]);
                                showLineList(values[0]);
                            }
                        }
                    });
                }
            });
            exec.submit(request);
        } else {
            // The dialog is closed by lineCallback on failure, or by the delayed dismisses after a
            // successful response.
            loading.show();
            MyRequest request = new MyRequest("linelist");
            request.setCallBack(lineCallback);
            exec.submit(request);
        }

    }

    // Parses the "list" array and marks the selected line (the first one if none is stored yet)
    private void showLineList(String s) {
        // The list is cleared before parsing. If the JSON throws partway, lines keeps only the
        // rows parsed so far, which the adapter is still given; the delayed dismiss is skipped.
        lines.clear();

        try {
            JSONArray list = new JSONObject(s).getJSONArray("list");
            // With no stored key, the first item is selected and its id is saved at once. For ids
            // "a","b", the first parse selects "a" and stores it, and every later parse compares
            // against "a".
            String key = SPUtil.getString("key.lineselected", "");

            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                LineBean bean = new LineBean();
                if (key.equals("")) {
                    if (i == 0) {
                        bean.setSelector(true);
                        SPUtil.putString("key.lineselected", item.getString("id"));
                    } else {
                        bean.setSelector(false);
                    }
                } else {
                    String id = item.getString("id");
                    ILog.e("id    :  ", id + " ============selected id  = " + item.getString("ip"));
                    // If the stored id no longer appears in the list, no row is marked selected.
                    if (id.equals(key)) {
                        bean.setSelector(true);
                    } else {
                        bean.setSelector(false);
                    }
                }

                // Each field is read with getString, so an item missing any of these keys throws
                // JSONException. The loop then stops, and the catch below shows the rows gathered
                // so far.
                bean.setLineid(item.getString("id"));
                bean.setName(item.getString("name"));
                bean.setId(item.getString("cid"));
                bean.setIp(item.getString("ip"));
                bean.setPort(item.getString("port"));
                bean.setDealid(item.getString("dealid"));
                bean.setCountry_name(item.getString("country_name"));
                bean.setCountry_id(item.getString("country_id"));
                bean.setLogo(item.getString("logo"));
                lines.add(bean);
            }
            // The list passed here is the same one the adapter already holds. This call is what
            // makes the refilled rows appear.
            adapter.setData(lines);
            // The 1000 ms delay lets the new rows render before the loading dialog closes. It is
            // harmless on the silent-refresh path, where no dialog is showing.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (loading.isShowing()) {
                        loading.dismiss();
                    }
                }
            }, 1000);
        } catch (JSONException e) {
            e.printStackTrace();
            adapter.setData(lines);
        }
    }

    @Override
    protected void initImmersionBar() {
        super.initImmersionBar();
        // Draws the screen full-screen with a black navigation bar and light status-bar icons.
        // init is what applies the chained settings.
        mImmersionBar.navigationBarColor(R.color.black)
                .fullScreen(true)
                .statusBarDarkFont(false)
                .init();
    }

    @Override
    protected int setLayoutId() {
        // Supplies the layout the base activity inflates. This layout must contain the rl_line and
        // tv_back views that initView looks up.
        return R.layout.activity_line;
    }

}
