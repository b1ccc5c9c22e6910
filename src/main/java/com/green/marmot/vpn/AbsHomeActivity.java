/*
 * Drives a VPN client's home screen: it binds to AccelVpnService, logs the user in, loads the
 * server line list and takes the list's first entry as the current server. setProfile copies that
 * line's host and port, plus the stored credentials, into profile 1. prepareStartService obtains
 * VPN consent and then tells the service to use the app's current profile id. Service state
 * arrives through a registered callback, is posted to the main thread, is persisted under
 * key.vpnstate and is passed to the subclass's initStatus. Update checks, a side menu opened by a
 * swipe, and cleanup of native helper processes run from the same activity.
 */
package com.green.marmot.vpn;

import android.app.ActionBar;
import android.app.backup.BackupManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.green.marmot.HomeRecycler.LineBean;
import com.green.marmot.IShadowsocksService;
import com.green.marmot.IShadowsocksServiceCallback;
import com.green.marmot.R;
import com.green.marmot.SkyLinkApplication;
import com.green.marmot.SkyLinkInit;
import com.green.marmot.bean.Config;
import com.green.marmot.message.MsgActivity;
import com.green.marmot.update.IUpdate;
import com.green.marmot.update.UpdateCallBack;
import com.green.marmot.vpn.database.Profile;
import com.green.marmot.vpn.utils.ProfileSetting;
import com.green.marmot.webview.WebActivity;
import com.green.marmot.widget.UIAlertView;
import com.jalradex.netlib.impl.MyRequest;
import com.jalradex.netlib.impl.NetCallBack;
import com.jalradex.netlib.impl.NetResult;
import com.jalradex.netlib.utils.ILog;
import com.jalradex.netlib.utils.SPUtil;
import com.jalradex.netlib.utils.T;
import com.jalradex.netlib.utils.Utils;

import eu.chainfire.libsuperuser.Shell;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply the layout and initStatus. The activity registers itself as the DeathRecipient
 * of the service binder, so binderDied runs if the service process dies while bound.
 */
public abstract class AbsHomeActivity extends BaseActivity implements IBinder.DeathRecipient {
    private final String TAG = "AbsHomeActivity";
    /**
     * Request code for the VPN consent activity. onActivityResult does not check the code, so
     * whatever result reaches it is treated as the consent answer.
     */
    private final int REQUEST_CONNECT = 1;
    /**
     * Handler on the main thread, used to defer attachService and to move service callbacks onto
     * the UI. onDestroy clears everything queued on it.
     */
    private Handler handler = new Handler();
    protected TextView tv_status;
    protected TextView tv_country;
    protected TextView tv_connectdes;
    protected ImageView switch_btn;
    protected RecyclerView home_recycler;
    protected String host;//主机解析
    protected String remotePort;//远程端口
    protected String line_id;//线路id
    protected String country_id;//国家id
    /**
     * Helper binaries that reset makes executable after copyAssets has placed them in the app data
     * directory. crashRecovery keeps its own list of the same five names.
     */
    private final String[] EXECUTABLES = {"pdnsd"
            , "redsocks", "ss-tunnel", "ss-local", "tun2socks"};
    /**
     * Current binding, kept so detachService can unbind it. It is null while not bound.
     */
    private AccelServiceConnection connection;
    protected int runstate = 0;
    private int sections;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binding is posted instead of done inline, so it starts only after the current onCreate
        // call, subclass code included, has returned.
        handler.post(new Runnable() {
            @Override
            public void run() {
                attachService();
            }
        });
        // Automatic update check at start. isUpdate is still false here, so updateCallBack leaves
        // the loader alone and only updateApk can react.
        IUpdate iUpdate =new IUpdate();
        iUpdate.setCallBack(updateCallBack);
        exec.submit(iUpdate);
    }

    /**
     * Subclass hook for the switch visuals. It receives 1 after the service reports connected, and
     * 0 when the service reports stopped or an unrecognised state.
     */
    protected abstract void initStatus(int status);

    /**
     * Starts the data load behind the loader. The loader stays up until showLineList finds at
     * least one line or a request fails.
     */
    @Override
    public void initData() {
        tv_status = findViewById(R.id.tv_status);
        loading.show();
        // A stored user id means an earlier login succeeded. In that case the login is refreshed,
        // the line list is requested in parallel, and the cached list is shown at once. Without an
        // id, loginCallback requests the line list only after the login succeeds.
        if (!SPUtil.getString("key.userid", "").equals("")) {
            MyRequest myRequest = new MyRequest("userlogin");
            myRequest.setCallBack(new NetCallBack() {
                // Unlike loginCallback, this callback does not move to the UI thread and does
                // nothing on timeout or failure, so the cached line list stays in use.
                @Override
                public void NetResult(int resCode, String... result) {
                    if (resCode == NetResult.RESULT_SUCCESS) {
                        ILog.e("var    :   ", result[0]);
                        // login_count grows by one per distinct value of Utils.getTime(). A second
                        // login that sees the same value as the stored login_time leaves the count
                        // unchanged.
                        String time = Utils.getTime();
                        if (!time.equals(SPUtil.getString("login_time", ""))) {
                            SPUtil.putString("login_time", time);
                            int count = SPUtil.getInt("login_count", 0);
                            SPUtil.putInt("login_count", count + 1);
                        }
                        try {
                            // The response nests JSON inside a string. The outer object's content
                            // field is parsed again to get the object holding userid, password and
                            // the comment array.
                            JSONObject json = new JSONObject(result[0]);
                            String jsonstr = json.getString("content");

                            JSONObject jsonObject = new JSONObject(jsonstr);

                            // The credentials issued by the server overwrite the stored ones.
                            // setProfile later copies them into the VPN profile.
                            SPUtil.putString("key.userid", jsonObject.getString("userid"));
                            SPUtil.putString("key.password", jsonObject.getString("password"));

                            JSONArray array = jsonObject.getJSONArray("comment");
                            // configlist is cleared before it is refilled, so a JSONException
                            // partway through leaves only the entries parsed before it.
                            configlist.clear();
                            for (int i = 0; i < array.length(); i++) {
                                Config config = new Config();
                                JSONObject object = array.getJSONObject(i);
                                config.setContent(object.getString("content"));
                                config.setTitle(object.getString("title"));
                                config.setLoginnum(object.getInt("login_num"));
                                config.setLinknum(object.getInt("link_num"));
                                config.setRelation(object.getInt("relation"));
                                configlist.add(config);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }
            });
            exec.submit(myRequest);


            MyRequest request = new MyRequest("linelist");
            request.setCallBack(lineCallback);
            exec.submit(request);
            // The cache holds the raw body from lineCallback's last success. If the fresh request
            // also succeeds, showLineList runs a second time and the newer list replaces this one.
            String list_result = SPUtil.getString("key.linelist", "");
            if (!list_result.equals("")) {
                showLineList(list_result);
                ILog.e("linelist is not null", "");
            }
        } else {
            MyRequest myRequest = new MyRequest("userlogin");
            myRequest.setCallBack(loginCallback);
            exec.submit(myRequest);
        }
    }


    /**
     * Holds the profile the service is pointed at. setProfile and updatePreferenceScreen replace
     * it.
     */
    private ProfileSetting preferences = new ProfileSetting();
    /**
     * Route written into the profile by setProfile. The field is protected, so subclasses can set
     * it before that call.
     */
    protected String route = "global";
    /**
     * Lines from the latest successful parse, in the order the server sent them. Index 0 is the
     * default server.
     */
    private ArrayList<LineBean> lines = new ArrayList<>();
    /**
     * isOnclick and isUpdate are set together by the menu's update item and mark a check the user
     * started. updateCallBack clears both only when it shows the latest-version toast.
     */
    private boolean isOnclick = false;
    private boolean isUpdate = false;
    /**
     * Both the startup check and the manual checks report here. The loader is dismissed only for a
     * manual check while it is showing. updateApk runs for every report. Example: a manual check
     * returning hasUpdate false and type 0 dismisses the loader, shows the toast, resets both
     * flags, and then updateApk shows nothing.
     */
    private UpdateCallBack updateCallBack = new UpdateCallBack() {
        public void update(boolean hasUpdate, int updateType) {
            if (loading.isShowing() && isUpdate) {
                loading.dismiss();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only type 0 leads to the toast. With type 1 or 2 the flags stay set and
                        // updateApk shows the dialog.
                        if (updateType == 0) {
                            if (isOnclick) {
                                isOnclick = false;
                                isUpdate = false;
                                T.showToast("It's the latest version.");
                            }
                        }
                    }
                });
            }
            updateApk(hasUpdate, updateType);
        }
    };

    private void updateApk(boolean hasUpdate, int updateType) {
        // With hasUpdate true, updateType 2 shows a dialog that can be cancelled. updateType 1 shows
        // one with no cancel button. Any other type shows nothing.
        if (hasUpdate) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final UIAlertView uiAlertView = new UIAlertView(AbsHomeActivity.this);
                    uiAlertView.setCancelable(false);
                    uiAlertView.settopdes("Check the update");
                    uiAlertView.setTitle(SPUtil.getString("KEY_UPDATE_TIPS", ""));
                    // The upgrade button opens the download URL through startUpdate, which also
                    // finishes this activity.
                    uiAlertView.setBtn_ok((View button) -> {
                        uiAlertView.dismiss();
                        startUpdate();
                    }, "upgrade");
                    if (updateType == 2) {
                        uiAlertView.setBtn_cancel((View button) -> {
                            uiAlertView.dismiss();
                        }, "concel");
                        uiAlertView.show();
                    } else if (updateType == 1) {
                        uiAlertView.setBtn_cancel(null, "");
                        uiAlertView.show();
                    }

                }
            });

        }
    }

    protected void startUpdate() {
        // The URL is read without a default. finish removes this screen from the back stack, so
        // leaving the viewer does not return the user to it.
        String url = SPUtil.getString("KEY_UPDATE_URL");
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        ILog.e(TAG, "url: " + url);
        intent.setData(Uri.parse(url));
        startActivity(intent);
        finish();
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Pairs with unregisterCallback in onStop. If the service is not bound yet,
        // onServiceConnected does the registration instead.
        registerCallback();
        if (!SkyLinkApplication.IS_DOWNLOADA) {
            SPUtil.getInt("KEY_UPDATE_TYPE", 0);
        }
    }

    /**
     * The parsed lines replace those held, and the first becomes the current server. The loader is
     * dismissed only if at least one line exists. A JSON error partway keeps the lines parsed before
     * it.
     */
    private void showLineList(String linelist) {
        tv_country = findViewById(R.id.tv_country);
        try {
            JSONObject json = new JSONObject(linelist);
            JSONArray array = json.getJSONArray("list");
            // lines is cleared before parsing, so a failure at the first entry leaves it empty
            // while host and the other current-server fields keep their older values.
            lines.clear();
            for (int i = 0; i < array.length(); i++) {
                JSONObject jsonObject = array.getJSONObject(i);
                LineBean line = new LineBean();
                line.setLineid(jsonObject.getString("id"));
                line.setName(jsonObject.getString("name"));
                line.setId(jsonObject.getString("cid"));
                line.setIp(jsonObject.getString("ip"));
                line.setPort(jsonObject.getString("port"));
                line.setDealid(jsonObject.getString("dealid"));
                line.setCountry_name(jsonObject.getString("country_name"));
                line.setCountry_id(jsonObject.getString("country_id"));
                line.setLogo(jsonObject.getString("logo"));
                lines.add(line);
            }
            if (lines.size() > 0) {
                // When the list is empty, host, remotePort, line_id and country_id keep their
                // earlier values, so a server chosen before survives an empty refresh.
                host = lines.get(0).getIp();
                remotePort = lines.get(0).getPort();
                tv_country.setText(lines.get(0).getCountry_name());
                line_id = lines.get(0).getLineid();
                country_id = lines.get(0).getCountry_id();
                if (loading.isShowing()) {
                    loading.dismiss();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Written by the PingIP worker thread and read on the UI thread after the loop finishes.
     */
    String pingIP = null;

    /**
     * Probing runs on a new thread so Utils.pingIP does not block the UI. Matching and the field
     * updates then happen on the UI thread. Each line whose ip equals the kept result becomes the
     * current server and is saved under key.lineselected.
     */
    public void PingIP(ArrayList<LineBean> arrayList) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < arrayList.size(); i++) {
                    pingIP = Utils.pingIP(arrayList.get(i).getIp(), arrayList.size());
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < arrayList.size(); i++) {
                            if (arrayList.get(i).getIp().equals(pingIP)) {
                                String id = arrayList.get(i).getLineid();
                                arrayList.get(i).getId();
                                SPUtil.putString("key.lineselected", id);
                                host = arrayList.get(i).getIp();
                                remotePort = arrayList.get(i).getPort();
                                tv_country.setText(arrayList.get(i).getCountry_name());
                                line_id = id;
                                country_id = arrayList.get(i).getCountry_id();
                                if (loading.isShowing()) {
                                    loading.dismiss();
                                }
                            }
                        }
                    }
                });
            }
        }).start();

    }

    /**
     * The popup is as tall as the display in pixels, wraps its content in width and is anchored to
     * the top right, forming a right-hand side panel. onMenuClick(View) gives its items their
     * actions before it is shown.
     */
    private void ShowPopup() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        View view = LayoutInflater.from(this).inflate(R.layout.layout_right, null);
        PopupWindow popupWindow = new PopupWindow(view, ActionBar.LayoutParams.WRAP_CONTENT
                , dm.heightPixels, true);
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setClippingEnabled(false);
        popupWindow.setAnimationStyle(R.style.AnimationleftFade);
        onMenuClick(view);
        popupWindow.setBackgroundDrawable(new BitmapDrawable(getResources()));
        popupWindow.setOutsideTouchable(true);
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        } else {
            popupWindow.showAtLocation(view, Gravity.RIGHT | Gravity.TOP, 0, 0);
        }
        // The window is dimmed to 0.8 alpha while the panel is open. The dismiss listener sets it
        // back to 1.0, so any way of closing the panel restores it.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 0.8f;
        getWindow().setAttributes(lp);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1.0f;
                getWindow().setAttributes(lp);
            }
        });
    }

    /**
     * View-pixel coordinates of the last down event (x1, y1) and up event (x2, y2).
     */
    private float x1, x2, y1, y2;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            x1 = event.getX();
            y1 = event.getY();
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            x2 = event.getX();
            y2 = event.getY();
            // A left swipe opens the panel. The leftward travel must exceed 70 px and also exceed
            // the downward travel. Example: down at (400, 300) and up at (300, 320) gives 100 > 20
            // and 100 > 70, so the panel opens. Up at (350, 300) gives only 50, so it does not.
            if (x1 - x2 > y2 - y1 && x1 - x2 > 70) {
                ShowPopup();
            }
        }

        // The event still goes to the superclass, so this swipe detection does not consume it.
        return super.onTouchEvent(event);
    }


    /**
     * Wires the menu items that are part of the activity's own layout. onMenuClick(View) repeats
     * the same six actions for the swipe panel's copies, differing only in the share link host and
     * the store toast text, so any change is needed in both places.
     */
    protected void onMenuClick() {
        findViewById(R.id.tv_menu1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AbsHomeActivity.this, MsgActivity.class);
                startActivity(intent);
            }
        });
        findViewById(R.id.tv_menu2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // market: URI for this package. If no app handles it, startActivity throws
                    // ActivityNotFoundException and a toast is shown instead.
                    Uri uri = Uri.parse("market://details?id=" + getPackageName());
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    T.showToast("Device may not be installed application store class application");
                }
            }
        });
        findViewById(R.id.tv_menu3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent share_intent = new Intent();
                share_intent.setAction(Intent.ACTION_SEND);//设置分享行为
                // The share text carries the stored user id as a query parameter. The id is empty
                // when no login has stored one.
                share_intent.putExtra(Intent.EXTRA_TEXT, "http://www.share-one.example/?userid=" + SPUtil.getString("key.userid", ""));  //分享内容
                share_intent.setType("text/plain");//设置分享内容的类型
                startActivity(Intent.createChooser(share_intent, getResources().getString(R.string.app_name)));
            }
        });
        findViewById(R.id.tv_menu4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Manual update check. The loader is shown and both flags are set, so
                // updateCallBack dismisses the loader and can report that the app is already up to
                // date.
                loading.show();
                isOnclick = true;
                isUpdate = true;
                IUpdate iUpdate =new IUpdate();
                iUpdate.setCallBack(updateCallBack);
                exec.submit(iUpdate);
            }
        });
        findViewById(R.id.tv_menu5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AbsHomeActivity.this, WebActivity.class);
                // Help and policy both open WebActivity. Only the page key passed to
                // Utils.getWebViewUrl differs.
                intent.putExtra("webtitle", "正在加载");
                intent.putExtra("weburl", Utils.getWebViewUrl("help"));
                startActivity(intent);
            }
        });
        findViewById(R.id.tv_menu6).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AbsHomeActivity.this, WebActivity.class);
                intent.putExtra("webtitle", "正在加载");
                intent.putExtra("weburl", Utils.getWebViewUrl("policy"));
                startActivity(intent);
            }
        });
    }

    /**
     * Looks the items up in the inflated panel view instead of the activity window, so the panel's
     * copies get working listeners.
     */
    private void onMenuClick(View view) {
        view.findViewById(R.id.tv_menu1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AbsHomeActivity.this, MsgActivity.class);
                startActivity(intent);
            }
        });
        view.findViewById(R.id.tv_menu2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Uri uri = Uri.parse("market://details?id=" + getPackageName());
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    T.showToast("设备可能未安装应用商店类应用");
                }
            }
        });
        view.findViewById(R.id.tv_menu3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent share_intent = new Intent();
                share_intent.setAction(Intent.ACTION_SEND);//设置分享行为
                share_intent.putExtra(Intent.EXTRA_TEXT, "http://www.share-two.example/?userid=" + SPUtil.getString("key.userid", ""));  //分享内容
                share_intent.setType("text/plain");//设置分享内容的类型
                startActivity(Intent.createChooser(share_intent, getResources().getString(R.string.app_name)));
            }
        });
        view.findViewById(R.id.tv_menu4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loading.show();
                isOnclick = true;
                isUpdate = true;
                IUpdate iUpdate =new IUpdate();
                iUpdate.setCallBack(updateCallBack);
                exec.submit(iUpdate);
            }
        });
        view.findViewById(R.id.tv_menu5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AbsHomeActivity.this, WebActivity.class);
                intent.putExtra("webtitle", "正在加载");
                intent.putExtra("weburl", Utils.getWebViewUrl("help"));
                startActivity(intent);
            }
        });
        view.findViewById(R.id.tv_menu6).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AbsHomeActivity.this, WebActivity.class);
                intent.putExtra("webtitle", "正在加载");
                intent.putExtra("weburl", Utils.getWebViewUrl("policy"));
                startActivity(intent);
            }
        });
    }

    /**
     * Used only when no user id is stored. Results are posted to the UI thread. The line list is
     * requested only after a successful parse, so a malformed success body leaves the loader
     * showing and no line list loaded.
     */
    private NetCallBack loginCallback = new NetCallBack() {
        @Override
        public void NetResult(int resCode, String... result) {
            AbsHomeActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (resCode) {
                        case NetResult.RESULT_SUCCESS:

                            ILog.e("var    :   ", result[0]);
                            String time = Utils.getTime();
                            if (!time.equals(SPUtil.getString("login_time", ""))) {
                                SPUtil.putString("login_time", time);
                                int count = SPUtil.getInt("login_count", 0);
                                SPUtil.putInt("login_count", count + 1);
                            }
                            try {
                                JSONObject json = new JSONObject(result[0]);
                                String jsonstr = json.getString("content");

                                JSONObject jsonObject = new JSONObject(jsonstr);

                                SPUtil.putString("key.userid", jsonObject.getString("userid"));
                                SPUtil.putString("key.password", jsonObject.getString("password"));

                                ILog.e("jsonObject.getString(\"content\")    :  ", jsonstr);

                                JSONArray array = jsonObject.getJSONArray("comment");
                                ILog.e("json.getJSONArray(\"comment\")    :  ", array + "");
                                configlist.clear();
                                for (int i = 0; i < array.length(); i++) {
                                    Config config = new Config();
                                    JSONObject object = array.getJSONObject(i);
                                    config.setContent(object.getString("content"));
                                    config.setTitle(object.getString("title"));
                                    config.setLoginnum(object.getInt("login_num"));
                                    config.setLinknum(object.getInt("link_num"));
                                    config.setRelation(object.getInt("relation"));
                                    configlist.add(config);
                                }

                                MyRequest request = new MyRequest("linelist");
                                request.setCallBack(lineCallback);
                                exec.submit(request);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;
                        // Timeout and failure are handled the same way: the loader is dismissed if
                        // showing, then showExit runs.
                        case NetResult.RESULT_TIMEOUT:
                            if (loading.isShowing()) {
                                loading.dismiss();
                            }
                            showExit();
                            break;
                        case NetResult.RESULT_FAILED:
                            if (loading.isShowing()) {
                                loading.dismiss();
                            }
                            showExit();
                            break;
                    }
                }
            });
        }
    };
    /**
     * Shared by both login paths. On success the raw body is cached before it is parsed, so even a
     * body that fails to parse replaces the cached list.
     */
    private NetCallBack lineCallback = new NetCallBack() {
        @Override
        public void NetResult(int resCode, String... result) {
            AbsHomeActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (resCode) {
                        case NetResult.RESULT_SUCCESS:
                            SPUtil.putString("key.linelist", result[0]);
                            showLineList(result[0]);
                            break;
                        case NetResult.RESULT_TIMEOUT:
                            T.showToast("请求失败");
                            if (loading.isShowing()) {
                                loading.dismiss();
                            }
                            break;
                        case NetResult.RESULT_FAILED:
                            // On failure the service's message in result[0] becomes the toast
                            // text.
                            T.showToast(result[0]);
                            if (loading.isShowing()) {
                                loading.dismiss();
                            }
                            break;
                    }
                }
            });

        }
    };

    /**
     * The dialog appears only when no user id is stored, so a user with an earlier login is not
     * sent here. Its OK button ends the whole process through System.exit.
     */
    public void showExit() {
        runOnUiThread(() -> {
            final UIAlertView uiAlertView = new UIAlertView(AbsHomeActivity.this);
            uiAlertView.setCancelable(false);
            uiAlertView.setTitle("登录失败，请退出重试");
            uiAlertView.setBtn_cancel(null, "");
            uiAlertView.setBtn_ok((View button) -> {
                uiAlertView.dismiss();
                System.exit(0);
            }, "确定");
            if (SPUtil.getString("key.userid").isEmpty()) {
                uiAlertView.show();
            }

        });
    }


    /**
     * Only persists the flag. recovery and updateCurrentProfile read key.vpnstate later to decide
     * whether to stop or load the service.
     */
    protected void changeSwitch(boolean isChecked) {
        SPUtil.putBoolean("key.vpnstate", isChecked);
    }

    /**
     * Empty hook run from onActivityResult when VPN consent is refused.
     */
    protected void Default() {
    }

    /**
     * Empty hook run from onActivityResult before serviceLoad when consent is granted.
     */
    protected void ResultOk() {
    }

    /**
     * Copies every entry under the asset folder path into the app data directory, without
     * subfolders, overwriting files of the same name. If listing fails, nothing is copied. A
     * failure on one file is logged and the loop goes on with the next. An empty path reads from
     * the asset root.
     */
    private void copyAssets(String path) {
        AssetManager assetManager = this.getAssets();
        String[] files = null;
        try {
            files = assetManager.list(path);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }
        if (files != null) {
            String dataDir = getApplicationInfo().dataDir;
            for (String filename : files) {
                try {
                    InputStream in;
                    if (path.length() > 0)
                        in = assetManager.open(path + "/" + filename);
                    else
                        in = assetManager.open(filename);
                    OutputStream out = new FileOutputStream(dataDir + "/" + filename);
                    copyFile(in, out);
                    in.close();
                    out.flush();
                    out.close();
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        }

    }

    /**
     * Copies in 1 KB chunks until read returns -1. An IOException ends the copy silently, so the
     * output file can be shorter than the asset, and the caller then goes on to close both
     * streams.
     */
    private void copyFile(InputStream in, OutputStream out) {
        byte[] buffer = new byte[1024];
        int read;
        try {
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {

        }
    }

    /**
     * For each helper, kills processes with that name and deletes its two config files from the
     * data directory. %1$s is reused for both paths, so for pdnsd the command is rm -f
     * <dataDir>/pdnsd-nat.conf <dataDir>/pdnsd-vpn.conf. All ten commands go to a single non-root
     * shell run.
     */
    private void crashRecovery() {
        List<String> cmd = new ArrayList<>();
        String[] filename = {"ss-local", "ss-tunnel", "pdnsd", "redsocks", "tun2socks"};
        // Kill leftover processes and remove their config files
        for (String name : filename) {
            cmd.add("killall " + name);
            cmd.add(String.format("rm -f %1$s/%2$s-nat.conf %1$s/%2$s-vpn.conf",
                    getApplicationInfo().dataDir, name));
        }
        Shell.SH.run(cmd.toArray(new String[0]));
    }


    /**
     * Runs when consent is refused, so the stored state reads off.
     */
    private void cancelStart() {
        changeSwitch(false);
    }

    /**
     * The worker thread only posts message 2. VpnService.prepare and the consent activity
     * therefore run on the main thread through futureHandler.
     */
    protected void prepareStartService() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                futureHandler.sendEmptyMessage(2);
            }
        }).start();
    }

    /**
     * Reads the state once. It is called from onResume and after binding, which covers changes
     * that happened while the callback was unregistered. State 2 shows status 1 and stores on.
     * States 1 and 3 only store off, without touching the view. Anything else, stopped included,
     * shows status 0.
     */
    private void updateState() {
        if (bgService != null) {
            try {
                switch (bgService.getState()) {
                    case 1:
                        changeSwitch(false);
                        break;
                    case 2:
                        initStatus(1);
                        changeSwitch(true);
                        break;
                    case 3:
                        changeSwitch(false);
                        break;
                    default:
                        initStatus(0);
                        changeSwitch(false);
                        break;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private void updateCurrentProfile() {
        if (preferences == null) {
            if (preferences.getProfile() == null || SkyLinkInit.getApp().profileId != preferences.getProfile().id) {
                Profile profile = SkyLinkInit.getProfileManager().getProfile(1);
                if (profile == null) {
                    profile = SkyLinkInit.getProfileManager().createProfile();
                }
                updatePreferenceScreen(profile);
                if (SPUtil.getBoolean("key.vpnstate", false)) {
                    serviceLoad();
                }
            }
        } else {
            preferences.refreshProfile();
        }
    }

    private void updatePreferenceScreen(Profile profile) {
        preferences.setProfile(profile);
    }

    /**
     * Old helpers are stopped and their configs removed first. Then the binaries from the asset
     * folder named by getABI are copied, and the fresh copies are made executable with mode 755.
     */
    private void reset() {
        crashRecovery();
        String abi = com.green.marmot.System.getABI();
        copyAssets(abi);
        List<String> cmd = new ArrayList<>();
        // Chmod the copied executable
        for (String name : EXECUTABLES) {
            cmd.add("chmod 755 " + getApplicationInfo().dataDir + "/" + name);
        }
        Shell.SH.run(cmd.toArray(new String[0]));
    }

    /**
     * Stops the service if the stored state says it was on, then queues reset through
     * futureHandler so the shell and file work runs from a message. onServiceConnected calls this
     * once per app version name.
     */
    private void recovery() {
        if (SPUtil.getBoolean("key.vpnstate", false)) {
            serviceStop();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                futureHandler.sendEmptyMessage(1);
            }
        }).start();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads the state, because no stateChanged call arrives while the callback is
        // unregistered after onStop.
        updateState();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with registerCallback in onStart. The binding itself stays until onDestroy.
        unregisterCallback();
    }

    /**
     * Destroyed flag for platforms older than JELLY_BEAN_MR1, where Activity.isDestroyed does not
     * exist.
     */
    private boolean _isDestroyed;

    @Override
    public boolean isDestroyed() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return super.isDestroyed();
        } else {
            return _isDestroyed;
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        _isDestroyed = true;
        detachService();
        // Tells BackupManager that the app's data changed, so the platform can schedule a backup.
        new BackupManager(this).dataChanged();
        // Drops queued runnables, such as a pending attachService or a state update, so none of
        // them runs on the destroyed activity.
        handler.removeCallbacksAndMessages(null);
    }


    @Override
    public void onBackPressed() {
        // Back sends the user to the home screen instead of finishing this activity, so the
        // activity and its service binding are kept.
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        startActivity(home);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any non-OK result counts as refusal. This method also runs when futureHandler calls it
        // directly with RESULT_OK because consent was already held.
        if (resultCode != RESULT_OK) {
            Default();
            cancelStart();
            ILog.e(TAG, "Failed to start VpnService");
        } else {
            ResultOk();
            serviceLoad();
        }
    }

    /**
     * Asks the service to use profile -1, the value this class passes to stop it. Without a
     * binding nothing happens.
     */
    protected void serviceStop() {
        if (bgService != null) try {
            bgService.use(-1);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Points the service at the app's current profile id. The stored switch is set off right away
     * in every case. It turns on only when stateChanged or updateState sees state 2.
     */
    private void serviceLoad() {
        if (bgService != null) {
            ILog.e(TAG, "连接线路");
            try {
                bgService.use(SkyLinkInit.getApp().profileId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        changeSwitch(false);
    }


    /**
     * Fills profile 1 with the current line and the stored credentials. The port text is parsed,
     * so "8388" gives 8388. Non-numeric or null text throws NumberFormatException, which is
     * logged; the old port stays, but host has already been replaced. If profile 1 does not exist,
     * only a log line is written.
     */
    protected void setProfile() {
        Profile profile = SkyLinkInit.getProfileManager().getProfile(1);
        if (profile != null) {
            try {
                profile.host = host;
                profile.remotePort = Integer.parseInt(remotePort);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            String userid = SPUtil.getString("key.userid", "");
            String password = SPUtil.getString("key.password", "");
            ILog.e(TAG, "userid: " + userid);
            profile.password = password;
            profile.uid = userid;
            profile.multip = "";
            profile.route = route;
            preferences.setProfile(profile);
            ILog.e("ip    :   ", "  ip   ===== " + profile.host);
            ILog.e("remotePort    :   ", "  ip   ===== " + profile.remotePort);
        } else {
            ILog.e(TAG, "profile is null");
        }
    }


    /**
     * Created during construction on the main thread, so worker threads use it to run reset
     * (message 1) and the VPN consent step (message 2) there.
     */
    private Handler futureHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    reset();
                    break;
                case 2:
                    // prepare returns an intent only while the user must still approve this app as
                    // the VPN. A null result means consent is already held, so a successful result
                    // is simulated and posted to run after this message.
                    Intent intent = VpnService.prepare(AbsHomeActivity.this);
                    if (intent != null) {
                        startActivityForResult(intent, REQUEST_CONNECT);
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onActivityResult(REQUEST_CONNECT, RESULT_OK, null);
                            }
                        });
                    }
                    break;
            }
        }
    };

    /**
     * The binder framework calls this on one of its own threads when the service process dies,
     * because onServiceConnected linked this activity to the binder.
     */
    @Override
    public void binderDied() {
        // The order matters. First the dead binder and its connection are dropped; the state
        // callback is kept for the fresh bind. Then leftover native processes and their config
        // files are removed. Only then is a fresh bind started.
        IShadowsocksServiceCallback.Stub kept = callback;
        detachService();
        callback = kept;
        crashRecovery();
        // Restart background service
        attachService();
    }

    /**
     * Null until onServiceConnected, and null again after detach or disconnect. Every use in this
     * class checks it first.
     */
    public IShadowsocksService bgService;
    /**
     * Prevents registering the same callback twice and unregistering one that is not registered.
     */
    private boolean callbackRegistered;
    /**
     * The service calls in on a binder thread, so each state change is posted to handler and
     * applied on the main thread.
     */
    private IShadowsocksServiceCallback.Stub callback = new IShadowsocksServiceCallback.Stub() {
        @Override
        public void stateChanged(int state, String msg) throws RemoteException {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // 1 connecting, 2 connected, 3 stopping, 4 stopped
                    switch (state) {
                        case 1:
                            ILog.e(TAG, "CONNECTING");
                            tv_status.setBackground(getDrawable(R.drawable.button_connect_2));
                            tv_status.setText("CONNECTING");
                            tv_status.setTextColor(getResources().getColor(R.color.text2));
                            break;
                        // State 3 only clears the text. The switch and initStatus change when
                        // state 4 follows.
                        case 3:
                            tv_status.setText("");
                            ILog.e(TAG, "STOPPING");
                            break;
                        case 4:
                            tv_status.setTextColor(getResources().getColor(R.color.text1));
                            ILog.e(TAG, "STOPPED");
                            AbsHomeActivity.this.changeSwitch(false);
                            initStatus(0);
                            break;
                        case 2:
                            ILog.e(TAG, "CONNECTED");
                            initStatus(1);
                            AbsHomeActivity.this.changeSwitch(true);
                            break;
                        default:
                            break;
                    }

                }
            });
        }

        @Override
        public void trafficUpdated(long txRate, long rxRate, long txTotal, long rxTotal) throws RemoteException {


        }
    };

    /**
     * Called from both onStart and onServiceConnected. Whichever call runs once both the binding
     * and the callback exist does the registration.
     */
    protected void registerCallback() {
        if (bgService != null && callback != null && !callbackRegistered) {
            try {
                bgService.registerCallback(callback);
                callbackRegistered = true;
            } catch (RemoteException ignored) {
            }
        }
    }

    /**
     * The flag is reset even if the remote call fails, so a later registerCallback tries again.
     */
    protected void unregisterCallback() {
        if (bgService != null && callback != null && callbackRegistered) {
            try {
                bgService.unregisterCallback(callback);
            } catch (RemoteException ignored) {
            }
            callbackRegistered = false;
        }
    }


    /**
     * Binding callbacks arrive on the main thread. linkToDeath comes first: if it throws because
     * the service is already dead, bgService stays null and no further step runs.
     */
    class AccelServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            binder = service;
            try {
                service.linkToDeath(AbsHomeActivity.this, 0);
                bgService = IShadowsocksService.Stub.asInterface(service);
                registerCallback();
                updateState();
                // A settings flag keyed by the version name makes recovery and the profile update
                // run only on the first connection after the version name changes. Later
                // connections find the flag true and skip both.
                if (!SkyLinkInit.getSettings().getBoolean(Utils.getVersionName(), false)) {
                    SkyLinkInit.getSettings().edit().putBoolean(Utils.getVersionName(), true).apply();
                    recovery();
                    updateCurrentProfile();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            unregisterCallback();
            bgService = null;
            binder = null;
        }
    }


    /**
     * Raw binder, kept so detachService can call unlinkToDeath on it.
     */
    public IBinder binder;

    /**
     * Skips binding while bgService is set. BIND_AUTO_CREATE starts the service if it is not
     * already running.
     */
    public void attachService() {
        if (bgService == null) {
            Intent intent = new Intent(this, AccelVpnService.class);
            intent.setAction("com.accel.video.SERVICE");
            connection = new AccelServiceConnection();
            bindService(intent, connection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Order matters. The callback is unregistered while bgService is still usable, then the
     * service is unbound, then the death link is removed, and only then is the handle dropped.
     */
    public void detachService() {
        unregisterCallback();
        // With callback null, registerCallback and unregisterCallback do nothing from here on in
        // this instance, unless binderDied puts it back.
        callback = null;

        if (connection != null) {
            try {
                // unbindService throws IllegalArgumentException when this connection is not
                // registered, and that case is ignored.
                unbindService(connection);
            } catch (IllegalArgumentException ignored) {

            }
            connection = null;
        }

        if (binder != null) {
            // After unlinking, binderDied no longer fires for this activity once it has released
            // the binder.
            binder.unlinkToDeath(this, 0);
            binder = null;
        }

        bgService = null;
    }


    /**
     * Entries from the login response's comment array, rebuilt on each successful login. The field
     * is protected so subclasses can read it.
     */
    protected ArrayList<Config> configlist = new ArrayList<>();

}
