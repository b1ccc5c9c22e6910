/*
 * Drives a VPN home screen. Taps on the status button start or stop the service through inherited
 * methods, while three Lottie views play the connecting, waiting, success and disconnecting
 * animations. A line picker returns a new line, and if the service is running the screen
 * reconnects on it. Ads come either as server-supplied slides or as an AdMob banner, plus an
 * interstitial on a countdown. btnClick and initStatus share isConnectAnim and isConnected, so
 * whichever of them sees the finished connection plays the success sequence. After a connection,
 * showRateOrInterstitial either asks for a rating or shows the interstitial, and LineStatistics
 * reports the line used.
 */
package com.green.marmot.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.green.marmot.R;
import com.green.marmot.SkyLinkApplication;
import com.green.marmot.bean.AdvBean;
import com.green.marmot.bean.Config;
import com.green.marmot.message.MsgActivity;
import com.green.marmot.vpn.AbsHomeActivity;
import com.green.marmot.widget.SlideAdvView;
import com.green.marmot.widget.UIAlertView;
import com.jkb.slidemenu.SlideMenuLayout;
import com.jalradex.netlib.impl.MyRequest;
import com.jalradex.netlib.impl.NetCallBack;
import com.jalradex.netlib.impl.NetResult;
import com.jalradex.netlib.model.ModelParams;
import com.jalradex.netlib.utils.ILog;
import com.jalradex.netlib.utils.SPUtil;
import com.jalradex.netlib.utils.T;
import com.jalradex.netlib.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles its own clicks, and onClick reacts only to tv_status. The fields it uses without
 * declaring them (host, runstate, bgService, tv_status, configlist, exec and others) come from
 * AbsHomeActivity or its ancestors.
 */
public class SlideHomeActivity extends AbsHomeActivity implements View.OnClickListener {

    private final String TAG = SlideHomeActivity.class.getSimpleName();
    private SlideMenuLayout slidingmenu;
    private LottieAnimationView animationview;
    private LottieAnimationView animationviews;
    private LottieAnimationView animation;
    private ImageView btn_connect;
    private UIAlertView uiAlertView;
    private byte[] model;
    private int currentIndex = 70;
    /**
     * Filled by readList from the animfiles asset folder; here it is only read by the length
     * checks next to each animation load.
     */
    private String[] fileList;
    /**
     * Animation handshake with initStatus: 2 means btnClick's delayed check, or a line change,
     * left the connection pending so initStatus(1) must play the success sequence; 1 means
     * btnClick played it itself; 0 means idle.
     */
    private int isConnectAnim;
    /**
     * Set only by initStatus: true on state 1, false on state 0; the delayed runnables in btnClick
     * read it to decide which branch to take.
     */
    private boolean isConnected = false;
    private LinearLayout ll_connectdes;
    private RelativeLayout rl_line;
    private SlideAdvView views;
    /**
     * AdMob banner shown when the server returns no slides; views holds the server-supplied slides
     * otherwise.
     */
    private AdView adView;

    //广告
    private static final long AD_TIMER_MILLISECONDS = 3000;
    /**
     * Created once in initView; its close listener restarts the countdown, which also requests the
     * next ad.
     */
    private InterstitialAd interstitialAd;
    private CountDownTimer countDownTimer;
    /**
     * Remaining time of the current countdown, updated every 50 ms tick, so onResume can continue
     * from where onPause cancelled it.
     */
    private long timerMilliseconds;
    /**
     * True from resumeAdTimer until the countdown's onFinish; onResume restarts the timer only
     * while it is true.
     */
    private boolean adTimerInProgress;
    private boolean showInterstitial;//是否显示广告

    @Override
    public void initView() {
        slidingmenu = findViewById(R.id.slidingmenu);
        findViewById(R.id.btn_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The header button opens or closes the left slide menu.
                slidingmenu.toggleLeftSlide();
            }
        });
        onMenuClick();
        animationview = findViewById(R.id.animationview);
        animationviews = findViewById(R.id.animationviews);
        animation = findViewById(R.id.animation);
        // All three animations repeat, so the waiting animation keeps cycling until initStatus(1)
        // hides it.
        animationview.loop(true);
        animationviews.loop(true);
        animation.loop(true);

        // Lottie resolves the image references inside each animation JSON relative to this asset
        // folder.
        animationview.setImageAssetsFolder("animfiles/");
        animationviews.setImageAssetsFolder("animfiles/");
        animation.setImageAssetsFolder("animfiles/");

        btn_connect = findViewById(R.id.btn_connect);
        // Must run before the first button tap, because btnClick and initStatus read
        // fileList.length.
        readList();
        views = findViewById(R.id.slideshowView);


        //广告
        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");
        adView = findViewById(R.id.adView);
        // Banner request tagged with a test device id; the banner loads regardless of whether
        // slides arrive later.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").build();
        adView.loadAd(adRequest);

        // Create the InterstitialAd and set it up.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitialad_ad_unit_id));
        // Closing an interstitial starts a fresh countdown, and startAdTimer also requests the
        // next ad if none is loading or loaded.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                startAdTimer();
            }
        });
        // The first countdown also kicks off the first interstitial load.
        startAdTimer();

        uiAlertView = new UIAlertView(this);
        uiAlertView.setCancelable(true);

        // Opens the line list with request code 1 and the current host; the picked line comes back
        // through onActivityResult.
        findViewById(R.id.rl_line).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent it = new Intent();
                it.setClass(SlideHomeActivity.this, LineListActivity.class);
                it.putExtra("host",host);
                startActivityForResult(it,1);

            }
        });

        // These two views swap: rl_line is visible while disconnected, ll_connectdes while
        // connected.
        ll_connectdes = findViewById(R.id.ll_connectdes);
        rl_line = findViewById(R.id.rl_line);


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 1 is the line list's own code, not RESULT_OK, which is -1; the returned
        // Intent is expected to carry the line's extras.
        if(resultCode==1){
            Bundle bundle = data.getExtras();
            country_id = bundle.getString("country_id");
            line_id = bundle.getString("line_id");
            bundle.getString("name");

            String country_name = bundle.getString("country_name");
            tv_country.setText(country_name);
            // Host and port are replaced before the delayed restart below, so the restart runs
            // with the newly chosen line.
            host = bundle.getString("ip");
            remotePort = bundle.getString("port");


            // Reconnects only when runstate is 0 or 1 and the stored VPN flag is true; otherwise
            // the new line is only stored for the next tap on CONNECT.
            if(runstate<=1&&SPUtil.getBoolean("key.vpnstate",false)){
                animationviews.setVisibility(View.VISIBLE);
                btn_connect.setVisibility(View.INVISIBLE);
                tv_status.setClickable(false);
                animationviews.setAnimationFromJson(readJsonFiles("animfiles/disconnect.json"));
                animationviews.playAnimation();
                serviceStop();
                // Waits 1000 ms between serviceStop and the restart, during which the disconnect
                // animation plays.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (bgService != null) {
                            // The stop above reset isConnectAnim; marking the reconnect as pending
                            // lets initStatus(1) play the success sequence and report the new line.
                            isConnectAnim = 2;
                            setProfile();
                            prepareStartService();
                            changeSwitch(false);
                        } else {
                            Log.e(TAG, "bgService is null");
                        }
                    }
                },1000);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    //倒计时创建
    private void createTimer(long milliseconds) {
        // Cancelling the old timer first keeps a single countdown running, so onTick updates to
        // timerMilliseconds come from one source.
        if(countDownTimer != null) {
            countDownTimer.cancel();
        }

        // Ticks every 50 ms; with 3000 ms that is about 60 updates of timerMilliseconds before
        // onFinish.
        countDownTimer = new CountDownTimer(milliseconds, 50) {

            @Override
            public void onTick(long millisUnitFinished) {
                timerMilliseconds = millisUnitFinished;

            }

            @Override
            public void onFinish() {
                // Once the countdown ends, onResume no longer restarts it.
                adTimerInProgress = false;
            }
        };
    }


    @Override
    public void initData() {
        super.initData();
        // Status taps go to onClick, which forwards them to btnClick.
        tv_status.setOnClickListener(this);


        // Asks the server for the ads at position footer (see setParams).
        MyRequest myRequest = new MyRequest(setParams(),"advertisement");
        myRequest.setCallBack(new NetCallBack() {
            @Override
            public void NetResult(int what, String... res) {
                // runOnUiThread applies the view changes on the UI thread, whatever thread
                // delivers the callback.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        switch (what){
                            case NetResult.RESULT_SUCCESS:
                                try {
                                    JSONObject jsonObject =  new JSONObject(res[0]);
                                    JSONArray jsonArray = jsonObject.getJSONArray("list");
                                    ArrayList<AdvBean> lists = new ArrayList<>();
                                    // A non-empty list replaces the banner with the slide view.
                                    // For example, two entries become two AdvBeans in server
                                    // order; each entry must have id, img and url or a
                                    // JSONException ends parsing.
                                    if(jsonArray.length()>0){
                                        views.setVisibility(View.VISIBLE);
                                        adView.setVisibility(View.GONE);
                                        for (int i = 0; i <jsonArray.length() ; i++) {
                                            JSONObject object = jsonArray.getJSONObject(i);
                                            AdvBean advBean  = new AdvBean();
                                            advBean.setId(object.getString("id"));
                                            advBean.setImg(object.getString("img"));
                                            advBean.setUrl(object.getString("url"));
                                            lists.add(advBean);
                                        }
                                        views.setImageUrls(lists);

                                    }else {
                                        // An empty list keeps the AdMob banner on screen instead.
                                        views.setVisibility(View.GONE);
                                        adView.setVisibility(View.VISIBLE);

                                    }


                                } catch (JSONException e) {
                                    // On malformed JSON, visibility stays as it was and any partly
                                    // built list is dropped.
                                    e.printStackTrace();
                                }

                                break;
                            case NetResult.RESULT_FAILED:
                                // The failure text arrives in res[0].
                                T.showToast(res[0]);
                                break;
                        }
                    }
                });
            }
        });
        // Runs on the inherited executor; the callback fires later.
        exec.submit(myRequest);

    }

    private ModelParams[] setParams() {
        // One parameter: position set to footer.
        ModelParams[] params = new ModelParams[1];
        ModelParams param = new ModelParams();
        param.setKey("position");
        param.setValue("footer");
        params[0] = param;
        return params;
    }




    @Override
    public void onClick(View v) {
        // Only tv_status is registered with this listener; other ids fall through.
        switch (v.getId()) {
            case R.id.tv_status:
                btnClick();
                break;
            default:
                break;
        }
    }





    @Override
    protected void ResultOk() {
        super.ResultOk();
        // Only logs the animation state after the base handling.
        ILog.e("ResultOk   :  ",isConnectAnim+"");

    }

    @Override
    protected void Default() {
        // Restores the disconnected look: the button is clickable again, the button image shows
        // the discon icon, and all three animations are hidden.
        super.Default();
        tv_status.setClickable(true);
        btn_connect.setImageResource(R.mipmap.discon);
        btn_connect.setVisibility(View.VISIBLE);
        animationview.setVisibility(View.INVISIBLE);
        animationviews.setVisibility(View.INVISIBLE);
        animation.setVisibility(View.INVISIBLE);

    }

    /**
     * Toggles the connection, but only while runstate is 0 or 1; other states ignore taps. The
     * stored VPN flag picks the disconnect path or the connect path. Both paths finish their UI on
     * delayed main-thread handlers.
     */
    private void btnClick() {
        if(runstate<=1){
            // Disconnect path: stop the service, play the disconnecting animation, and return to
            // the CONNECT look after 1000 ms.
            if (SPUtil.getBoolean("key.vpnstate",false)) {
                serviceStop();
                animation.setVisibility(View.VISIBLE);
                // Plays whatever animationview last loaded; after a success sequence that is
                // 4disconnect.json.
                animationview.playAnimation();
                btn_connect.setVisibility(View.INVISIBLE);
                // Blocks further taps until the delayed reset re-enables the button.
                tv_status.setClickable(false);

                currentIndex = 70;
                if (currentIndex >= fileList.length) {
                    currentIndex = 20;
                }
                animation.setAnimationFromJson(readJsonFiles("animfiles/5diconnecting.json"));
                animation.playAnimation();

                currentIndex++;
                animation.setVisibility(View.VISIBLE);
                // Handler() binds to this thread's Looper, so the runnable runs on the UI thread
                // after 1000 ms.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        // Resets the button only if initStatus(0) arrived within the second; if
                        // isConnected is still true the button image is left as is.
                        if(isConnected==false){
                            tv_status.setClickable(true);
                            btn_connect.setImageResource(R.mipmap.discon);
                            btn_connect.setVisibility(View.VISIBLE);
                            animationview.cancelAnimation();
                            animationviews.cancelAnimation();
                            animationview.setVisibility(View.INVISIBLE);
                            animationviews.setVisibility(View.INVISIBLE);
                        }
                        // These resets run either way, returning the label, background and line
                        // row to the disconnected state.
                        tv_status.setBackground(getDrawable(R.drawable.button_connect_1));
                        animation.setVisibility(View.INVISIBLE);
                        tv_status.setText("CONNECT");
                        ll_connectdes.setVisibility(View.INVISIBLE);
                        rl_line.setVisibility(View.VISIBLE);
                    }
                }, 1000);

            } else {
                //判断服务是否开启
                if (bgService != null) {
                    // Connect path: the 1through animation plays while the service starts and the
                    // button fades out over 300 ms.
                    animationviews.setVisibility(View.VISIBLE);
                    ILog.e("animationviews     ", "animationviews   11111");
                    tv_status.setClickable(false);
                    animationviews.setAnimationFromJson(readJsonFiles("animfiles/1through.json"));
                    animationviews.playAnimation();
                    setProfile();
                    prepareStartService();

                    changeSwitch(false);
                    fadeOut(btn_connect);


                    // After 2340 ms, checks whether initStatus(1) has already reported success.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            isConnectAnim = 3;

                            // Success already reported: this runnable plays the success sequence
                            // itself and sets isConnectAnim to 1. Timeline from the tap: check at
                            // 2340 ms, connected button at 3140 ms, 4disconnect loaded at 3340 ms.
                            if (isConnected == true) {
                                isConnectAnim = 1;
                                currentIndex = 70;
                                if (currentIndex >= fileList.length) {
                                    currentIndex = 20;
                                }
                                animationview.setAnimationFromJson(readJsonFiles("animfiles/3success.json"));
                                animationview.playAnimation();
                                currentIndex++;
                                animationview.setVisibility(View.VISIBLE);
                                animationviews.setVisibility(View.INVISIBLE);
                                animationviews.cancelAnimation();
                                // After 800 ms the connected button replaces the success animation
                                // and taps are allowed again.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        tv_status.setClickable(true);
                                        btn_connect.setVisibility(View.VISIBLE);
                                        btn_connect.setImageResource(R.mipmap.btn_conntcted);
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                animationview.setVisibility(View.INVISIBLE);
                                                animationview.cancelAnimation();
                                                animationview.setVisibility(View.VISIBLE);
                                                animationviews.cancelAnimation();
                                                // Loads 4disconnect without playing it, so the next
                                                // disconnect tap plays it from animationview.
                                                animationview.setAnimationFromJson(readJsonFiles("animfiles/4disconnect.json"));
                                                animationview.setVisibility(View.VISIBLE);
                                                // Back to idle, so a later initStatus(1) does not
                                                // replay the sequence.
                                                isConnectAnim = 0;
                                            }
                                        }, 200);
                                        // Runs once per successful connect, right after the
                                        // connected button appears.
                                        showRateOrInterstitial();
                                    }
                                }, 800);
                                // Label and line row switch at once here; the initStatus path
                                // defers them by 1000 ms.
                                tv_status.setTextColor(getResources().getColor(R.color.white));
                                tv_status.setBackground(getDrawable(R.drawable.button_connect_3));
                                tv_status.setText("DISCONNECT");
                                rl_line.setVisibility(View.INVISIBLE);
                                ll_connectdes.setVisibility(View.VISIBLE);
                                // The report is sent from a new thread; its result is only logged.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        LineStatistics();
                                    }
                                }).start();

                            } else {  //仍在连接，播放等待动画
                                // Still connecting: marks the sequence pending for initStatus(1)
                                // and loops the waiting animation in animationviews.
                                isConnectAnim = 2;
                                currentIndex = 70;
                                if (currentIndex >= fileList.length) {
                                    currentIndex = 20;
                                }
                                animationviews.setAnimationFromJson(readJsonFiles("animfiles/2waiting.json"));
                                animationviews.playAnimation();
                                currentIndex++;
                            }
                        }
                    }, 2340);

                } else {
                    Log.e(TAG, "bgService is null");
                }

            }
        }
    }

    /**
     * Returns only the first line of the asset, so each animation file must hold all its JSON on
     * one line. A missing file or an empty first line gives "".
     */
    public String readJsonFiles(String fileUrl) {
        try (InputStream inputStream = getAssets().open(fileUrl);
             BufferedReader bf = new BufferedReader(new InputStreamReader(inputStream))) {
            String s = bf.readLine();
            if (s != null)
                return s;
        } catch (Exception e) {
            // Read errors are printed and swallowed, and the method falls through to return "".
            System.out.println("read txt file: " + e);
        }
        return "";
    }

    public void readList() {
        try {
            // Lists the asset names directly under animfiles; on IOException fileList keeps its
            // previous value.
            fileList = this.getAssets().list("animfiles");
            for (int i = 0; i < fileList.length; i++) {
                // Each name is logged once at startup.
                Log.e("Assets", "fileName:" + fileList[i]);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void initStatus(int runstate) {
        // Stores every state, but only 0 (stopped) and 1 (connected) change the screen.
        this.runstate = runstate;
        switch (runstate) {
            case 0:
                if(SkyLinkApplication.isLoadAdv){

                    // Clears the shared application flag on every stop.
                    SkyLinkApplication.isLoadAdv = false;
                }
                // Stopping resets the handshake, so a stale pending value cannot trigger a success
                // sequence later.
                isConnected = false;
                isConnectAnim = 0;
                ll_connectdes.setVisibility(View.INVISIBLE);
                rl_line.setVisibility(View.VISIBLE);
                break;
            case 1:  //连接成功
                // connect_count grows by one every time state 1 is reported, and
                // showRateOrInterstitial compares it against the config thresholds.
                int connect_count = SPUtil.getInt("connect_count",0);
                connect_count++;
                SPUtil.putInt("connect_count",connect_count);
                // Read by btnClick's delayed runnables to pick their branch.
                isConnected = true;
                ILog.e("isConnectAnim 连接成功    ", isConnectAnim + "");
                // The success sequence runs here only if btnClick's 2340 ms check found the
                // connection still pending, or after onActivityResult's reconnect to a new line. A
                // connection that completes before btnClick's check is animated by btnClick
                // instead, so the sequence is never played twice.
                if (isConnectAnim == 2) {  //正在连接
                    // Cleared before the sequence is scheduled, so a repeated state-1 report plays
                    // nothing.
                    isConnectAnim = 0;
                    currentIndex = 70;
                    if (currentIndex >= fileList.length) {
                        currentIndex = 20;
                    }
                    animationview.setAnimationFromJson(readJsonFiles("animfiles/3success.json"));
                    animationview.playAnimation();
                    currentIndex++;
                    animationview.setVisibility(View.VISIBLE);
                    animationviews.setVisibility(View.INVISIBLE);
                    animationviews.cancelAnimation();
                    // Same 800 ms then 200 ms steps as btnClick's success branch, but here the
                    // DISCONNECT label and line row change only in the inner step, 1000 ms after
                    // the report.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tv_status.setClickable(true);
                            btn_connect.setVisibility(View.VISIBLE);
                            btn_connect.setImageResource(R.mipmap.btn_conntcted);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    tv_status.setTextColor(getResources().getColor(R.color.white));
                                    tv_status.setBackground(getDrawable(R.drawable.button_connect_3));
                                    tv_status.setText("DISCONNECT");
                                    animationview.setVisibility(View.INVISIBLE);
                                    animationview.cancelAnimation();
                                    animationview.setVisibility(View.VISIBLE);
                                    animationviews.cancelAnimation();
                                    animationview.setAnimationFromJson(readJsonFiles("animfiles/4disconnect.json"));
                                    animationview.setVisibility(View.VISIBLE);
                                    rl_line.setVisibility(View.INVISIBLE);
                                    ll_connectdes.setVisibility(View.VISIBLE);
                                }
                            }, 200);

                            // The rating prompt or interstitial follows every success sequence
                            // played here.
                            showRateOrInterstitial();
                        }
                    }, 800);


                    // Reports the line on a new thread only when this method played the sequence;
                    // btnClick reports it itself otherwise.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            LineStatistics();
                        }
                    }).start();
                }
                break;
        }


    }






    /**
     * Sends the current line_id and country_id to the statistics endpoint on the inherited
     * executor.
     */
    private void LineStatistics() {  //线路使用统计上报
        MyRequest myRequest = new MyRequest(setStatisticsParams(),"statistics");
        myRequest.setCallBack(new NetCallBack() {
            @Override
            public void NetResult(int what, String... res) {
                // The response is only logged; res[0] is expected to be present for every result
                // code.
                ILog.e("LineStatistics   :  ",res[0]);
            }
        });
        exec.submit(myRequest);
    }

    private ModelParams[] setStatisticsParams() {
        ModelParams[] params = new ModelParams[2];
        ModelParams param = new ModelParams();
        param.setKey("line_id");
        // String concatenation turns a null id into the text "null".
        param.setValue(line_id+"");
        params[0]= param;
        ModelParams param2 = new ModelParams();
        param2.setKey("country_id");
        param2.setValue(country_id+"");
        params[1] = param2;
        return params;
    }

    @Override
    protected int setLayoutId() {
        // Layout inflated for this screen.
        return R.layout.activity_main;
    }

    @Override
    protected void initImmersionBar() {
        super.initImmersionBar();
        // Full-screen bars with a black navigation bar and light status bar icons.
        mImmersionBar
                .navigationBarColor(R.color.black)
                .fullScreen(true)
                .statusBarDarkFont(false)
                .init();
    }


    @Override
    public void onPause() {
        if (adView != null) {
            // The banner is paused and resumed along with the activity.
            adView.pause();
        }
        // Cancelling keeps timerMilliseconds at the last tick. onResume then restarts from that
        // remainder, but only while adTimerInProgress is still true.
        countDownTimer.cancel();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (adView != null) {
            adView.resume();
        }
        // Restarts the countdown from the remainder saved by the last tick. For example, pausing
        // with 1200 ms left resumes a 1200 ms countdown.
        if(adTimerInProgress) {
            resumeAdTimer(timerMilliseconds);
        }
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            // Releases the banner before the activity goes away.
            adView.destroy();
        }
        super.onDestroy();
    }


    //广告

    private void showInterstitial() {
        // Show the ad if it's ready. Otherwise restart the timer.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            // Once the shown ad is closed, onAdClosed starts a new countdown.
            interstitialAd.show();
        } else {
            // An ad that has not loaded yet is retried by restarting the countdown, which requests
            // a load if none is in flight.
            startAdTimer();
        }
    }



    /**
     * Always starts a full AD_TIMER_MILLISECONDS (3000 ms) countdown, whether or not one is
     * running.
     */
    private void startAdTimer() {
        // Request a new ad if one isn't already loaded, and kick off the timer.
        if (!interstitialAd.isLoading() && !interstitialAd.isLoaded()) {
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
        }
        resumeAdTimer(AD_TIMER_MILLISECONDS);
    }


    /**
     * Marks the countdown active and replaces any running timer with one of the given length.
     */
    private void resumeAdTimer(long milliseconds) {
        // Create a new timer for the correct length and start it.
        adTimerInProgress = true;
        timerMilliseconds = milliseconds;
        createTimer(milliseconds);
        countDownTimer.start();
    }

    private void fadeOut(final ImageView button) {
        // Fades the button from opaque to transparent over 300 ms.
        AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
        alphaAnimation.setDuration(300);
        button.startAnimation(alphaAnimation);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Without fillAfter the view returns to full alpha when the animation ends, so it
                // is hidden explicitly to stay invisible.
                button.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }


    // 满足配置条件且当天未提示时弹出评分对话框，否则显示插页广告
    public void showRateOrInterstitial(){
        // Empty defaults are replaced by the first matching config's title and content; they are
        // used only when the prompt is shown.
        String title = "";
        String msg = "";
        boolean showRate = false;
        // connect_count grows in initStatus(1); login_count is maintained elsewhere.
        int login_count  =  SPUtil.getInt("login_count",0);
        int connect_count = SPUtil.getInt("connect_count",0);
        if(configlist.size()>0){
            // The first matching config wins, and the loop stops there.
            for (Config config : configlist) {
                // Relation 0 is an OR: either count equal to its threshold matches. For example,
                // with login 3 and connect 5, loginnum 2 and linknum 5 matches through linknum.
                if(config.getRelation()==0){
                    if(config.getLoginnum()==login_count||config.getLinknum()==connect_count){
                        showRate = true;
                        title = config.getTitle();
                        msg = config.getContent();
                        break;
                    }

                }else {
                    // Any other relation is an AND with an at-least test on connections: login 3
                    // and connect 5 match loginnum 3 and linknum 4, because 3 == 3 and 5 >= 4.
                    if(config.getLoginnum()==login_count&&connect_count>=config.getLinknum()){
                        showRate=true;
                        title = config.getTitle();
                        msg = config.getContent();
                        break;
                    }
                }
            }
        }
        String time = Utils.getTime();
        String lastTime = SPUtil.getString("time","");
        // The prompt is suppressed when Utils.getTime() returns the same string stored at the last
        // prompt, so at most one prompt appears per distinct value.
        showRate = !time.equals(lastTime)&&showRate;
        if(showRate) {
            // Saving the time before showing means dismissing the dialog still counts as prompted.
            SPUtil.putString("time",time);
            final UIAlertView uiAlertView = new UIAlertView(this);
            uiAlertView.settopdes(title);
            uiAlertView.setTitle(msg);
            uiAlertView.setBtn_ok(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //进入应用市场
                    try {
                        // Opens this app's listing through the market URI scheme.
                        Uri uri = Uri.parse("market://details?id=" + getPackageName());
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        // NEW_TASK lets the store open in its own task.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // Reached when no installed app handles the market URI.
                        T.showToast("Device may not be installed application store class application");
                    }
                    uiAlertView.dismiss();
                }
            },"Rate");
            uiAlertView.setBtn_cancel(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                   // The cancel button is labeled Feedback and opens MsgActivity.
                   startActivity(new Intent(SlideHomeActivity.this, MsgActivity.class));
                    uiAlertView.dismiss();
                }
            },"Feedback");
            uiAlertView.show();
        }else {
            ILog.e("加载 google   广告  :  ","showInterstitial");
            // When no rating prompt is due, the interstitial is shown if loaded; otherwise the
            // countdown restarts.
            showInterstitial();
        }


    }



}
