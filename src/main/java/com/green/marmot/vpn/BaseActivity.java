package com.green.marmot.vpn;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import com.green.marmot.R;
import com.gyf.immersionbar.ImmersionBar;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base of every screen: onCreate sets the layout, then initView, then initData. Requests run on
 * exec; loading is the shared progress dialog.
 */
public abstract class BaseActivity extends Activity {
    protected ExecutorService exec = Executors.newCachedThreadPool();
    protected Dialog loading;
    protected ImmersionBar mImmersionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(setLayoutId());
        loading = new Dialog(this, R.style.loading_dialog);
        loading.setContentView(R.layout.dialog_loading);
        initImmersionBar();
        initView();
        initData();
    }

    protected abstract int setLayoutId();

    public abstract void initView();

    public abstract void initData();

    protected void initImmersionBar() {
        mImmersionBar = ImmersionBar.with(this);
    }
}
