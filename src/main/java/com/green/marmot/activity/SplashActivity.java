/*
 * Starts the app by checking three permissions (phone state and external storage), asking for them
 * when any is missing, then fetching a URL list before opening SlideHomeActivity. Once the
 * permissions are held, getAllUrls sends a "urllist" request. A readable answer is saved under
 * "key.allurl" through SPUtil and the home screen opens at once. A failed fetch reuses a stored
 * list after a two-second pause, or else shows a fixed alert whose only button closes the
 * activity. Both the success and fallback paths first call startService, which skips the start
 * when ListenerService already runs.
 */
package com.green.marmot.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.green.marmot.R;
import com.green.marmot.service.ListenerService;
import com.green.marmot.vpn.BaseActivity;
import com.green.marmot.widget.UIAlertView;
import com.jalradex.netlib.impl.MyRequest;
import com.jalradex.netlib.impl.NetCallBack;
import com.jalradex.netlib.impl.NetResult;
import com.jalradex.netlib.utils.SPUtil;
import com.jalradex.netlib.utils.Utils;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.PermissionListener;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RationaleListener;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends BaseActivity {
    /**
     * The array is checked and requested as one group, so initView and onFailed only go on when
     * all three permissions are held.
     */
    private final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE};
    private final int REQUEST_CODE_PERMISSIONS = 100;
    /**
     * Request code passed to the settings dialog that is shown after a permanent denial.
     */
    private static final int REQUEST_CODE_SETTING = 300;
    /**
     * Created in initView before any callback can use it, and shared by the permission-failure and
     * fetch-failure paths.
     */
    protected UIAlertView alertView;
    protected final String TAG = "ISplashActivity";

    @Override
    protected int setLayoutId() {
        return R.layout.activity_splash;
    }


    @Override
    public void initData() {

    }

    @Override
    public void initView() {
        // Built and made non-cancelable before the permission check, since both permissionListener
        // and getAllUrls may show it.
        alertView=new UIAlertView(this);
        alertView.setCancelable(false);
        if (AndPermission.hasPermission(SplashActivity.this, PERMISSIONS)) {
            getAllUrls();
        } else {
            checkPermission();
        }
    }


    private void checkPermission() {

        // The request's results arrive in permissionListener, which acts only on
        // REQUEST_CODE_PERMISSIONS.
        AndPermission.with(this)
                .requestCode(REQUEST_CODE_PERMISSIONS)
                .permission(PERMISSIONS)
                .callback(permissionListener)
                .rationale(new RationaleListener() {

                    @Override
                    public void showRequestPermissionRationale(int requestCode, Rationale rationale) {
                        // Resumes the request at once, so no explanation is shown before the
                        // system prompt appears again.
                        rationale.resume();
                    }
                })

                .start();

    }

    /**
     * 回调监听。
     */
    private PermissionListener permissionListener = new PermissionListener() {
        @Override
        public void onSucceed(int requestCode, @NonNull List<String> grantedPermissions) {
            if (requestCode == REQUEST_CODE_PERMISSIONS) {
                    getAllUrls();
            }

        }

        @Override
        public void onFailed(int requestCode, @NonNull List<String> deniedPermissions) {
            if (requestCode == REQUEST_CODE_PERMISSIONS) {
                // Re-checks the whole set, because the callback may report a denial while all
                // three permissions are held anyway; in that case the fetch still goes ahead.
                if (AndPermission.hasPermission(SplashActivity.this, PERMISSIONS)) {
                    getAllUrls();
                } else {
                    alertView.setTitle("\u65e0\u6cd5\u83b7\u53d6\u670d\u52a1\u5668\u5217\u8868");
                    alertView.setBtn_ok(v -> {
                        alertView.dismiss();
                        finish();
                    }, "\u9000\u51fa\u5e94\u7528");
                    alertView.setBtn_cancel(null, "");
                    alertView.show();

                }
            }
            // Runs outside the requestCode check, so a permanent denial shows the settings dialog
            // on top of the exit alert.
            if (AndPermission.hasAlwaysDeniedPermission(SplashActivity.this, deniedPermissions)) {


                // 用默认的提示语。
                AndPermission.defaultSettingDialog(SplashActivity.this, REQUEST_CODE_SETTING).show();


            }

        }
    };

    /**
     * Flag 0 means success. Any other flag, or a success whose list cannot be read, falls back to a
     * list stored by an earlier successful fetch.
     */
    public void getAllUrls() {
        MyRequest request = new MyRequest("urllist");
        request.setCallBack(new NetCallBack() {
            @Override
            public void NetResult(int flag, String... values) {

                // The callback moves its work to the UI thread because it starts activities and
                // shows the dialog.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (flag == NetResult.RESULT_SUCCESS) {
                            try {
                                // Started before the answer is parsed, so the service runs even
                                // when parsing fails. The fallback's second call is then skipped
                                // by the running-service check.
                                startService();
                                JSONObject obj = new JSONObject(values[0]);
                                // Saving the list is what lets a later failed fetch fall back to
                                // it instead of showing the alert.
                                SPUtil.putString("key.allurl", obj.getString("list"));
                                startActivity(new Intent(SplashActivity.this, SlideHomeActivity.class));
                                finish();
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // An answer without a list is taken as a failed fetch.
                                NetResult(NetResult.RESULT_TIMEOUT, values);
                            }
                        } else {
                            if (!SPUtil.getString("key.allurl", "").equals("")) {
                                startService();
                                // This Handler is created on the UI thread, so the delayed start
                                // also runs there, two seconds later.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        startActivity(new Intent(SplashActivity.this, SlideHomeActivity.class));
                                        finish();
                                    }
                                }, 2000);
                            } else {
                                alertView.setTitle("\u65e0\u6cd5\u83b7\u53d6\u670d\u52a1\u5668\u5217\u8868");
                                alertView.setBtn_ok(v -> {
                                    alertView.dismiss();
                                    finish();
                                }, "\u9000\u51fa\u5e94\u7528");
                                alertView.setBtn_cancel(null, "");
                                runOnUiThread(() ->  alertView.show());

                            }
                        }
                    }
                });

            }
        });
        exec.submit(request);

    }


    final void startService() {
        // Matches the service by its class name as a string, so this text must change if
        // ListenerService's package or name changes.
        if (!Utils.isServiceWorked("com.green.marmot.service.ListenerService")) {

            Intent intent = new Intent();
            intent.setPackage(getPackageName());
            intent.setClass(SplashActivity.this,ListenerService.class);
            // From Android 8.0 a service started from the background must go through
            // startForegroundService, and the service must then call startForeground promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        }
    }


}
