/*
 * Extends RecyclerView with two triggers wired to a LoadingListener: a pull down past 60 dp while
 * the list is at its top, ended by lifting the finger, calls onRefresh, and reaching the last
 * items when scrolling stops calls onLoadMore. The flags refreshing and loadingData keep each call
 * from repeating, and noMore or setLoadingMoreEnabled(false) turn load-more off. The
 * ArrowRefreshHeader is built here and handed to callers through getDefaultRefreshHeaderView.
 */
package com.jalradex.netlib.recyclerview;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * RecyclerView with pull-down refresh at the top and load-more when the end is reached.
 * onRefresh runs once until refreshComplete(); onLoadMore runs once until loadMoreComplete().
 */
public class XRecyclerView extends RecyclerView {
    private static final float PULL_THRESHOLD_DP = 60f;

    private final ArrowRefreshHeader refreshHeader;
    /**
     * In pixels: 60 dp times the screen density, e.g. 60 × 3.0 = 180 px on a density-3 screen.
     */
    private final float pullThreshold;
    private LoadingListener loadingListener;
    private boolean loadingMoreEnabled = true;
    private boolean refreshing = false;
    private boolean loadingData = false;
    private boolean noMore = false;
    /**
     * How many items short of the end count as reached; with 20 items and a limit of 1, load-more
     * fires once the last visible position is 18 or more.
     */
    private int limitNumberToCallLoadMore = 1;
    private int loadingMoreProgressStyle;
    /**
     * NaN marks that no gesture is in progress, so a move can tell it saw no down event.
     */
    private float lastY = Float.NaN;
    private float pullDistance = 0;

    public XRecyclerView(Context context) {
        this(context, null);
    }

    public XRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public XRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        refreshHeader = new ArrowRefreshHeader(context);
        pullThreshold = PULL_THRESHOLD_DP * context.getResources().getDisplayMetrics().density;
    }

    public void setRefreshProgressStyle(int style) {
        refreshHeader.progressStyle = style;
    }

    public void setLoadingMoreProgressStyle(int style) {
        loadingMoreProgressStyle = style;
    }

    public void setArrowImageView(int resId) {
        refreshHeader.arrow.setImageResource(resId);
    }

    public ArrowRefreshHeader getDefaultRefreshHeaderView() {
        return refreshHeader;
    }

    public void setLimitNumberToCallLoadMore(int limit) {
        limitNumberToCallLoadMore = limit;
    }

    public void setLoadingMoreEnabled(boolean enabled) {
        loadingMoreEnabled = enabled;
    }

    public void setLoadingListener(LoadingListener listener) {
        loadingListener = listener;
    }

    /**
     * Starts a refresh as if pulled down; ignored while one is pending.
     */
    public void refresh() {
        startRefresh();
    }

    public void refreshComplete() {
        // The header's time text changes only when a refresh was pending, so a stray call does
        // nothing.
        if (refreshing) {
            refreshing = false;
            refreshHeader.refreshComplete();
        }
    }

    public void loadMoreComplete() {
        // Re-arms load-more; until this is called, onScrollStateChanged ignores the end of the
        // list.
        loadingData = false;
    }

    public void setNoMore(boolean noMore) {
        this.noMore = noMore;
    }

    private void startRefresh() {
        // Without a listener nothing happens and refreshing stays false, so a later refresh can
        // still start.
        if (refreshing || loadingListener == null) {
            return;
        }
        refreshing = true;
        loadingListener.onRefresh();
    }

    private boolean isOnTop() {
        // True when the list cannot scroll further up, meaning the top of its content is showing.
        return !canScrollVertically(-1);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        // Screen coordinates, so each move's dy is the finger's travel on screen.
        float y = ev.getRawY();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastY = y;
                pullDistance = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (Float.isNaN(lastY)) {
                    // The down event went to a child; start counting from here.
                    lastY = y;
                }
                float dy = y - lastY;
                lastY = y;
                if (!refreshing && isOnTop()) {
                    // The distance grows only while at the top and never drops below 0: pulling
                    // 100 px down then 150 px up leaves 0, not -50.
                    pullDistance = Math.max(0, pullDistance + dy);
                } else {
                    // Leaving the top or a pending refresh restarts the count, so the pull must be
                    // made in one go from the top.
                    pullDistance = 0;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Only a finger lift counts; a cancel, e.g. a parent taking the gesture, resets
                // without refreshing. At density 3, a 200 px pull is past the 180 px threshold and
                // starts a refresh.
                boolean release = action == MotionEvent.ACTION_UP && !refreshing && isOnTop()
                        && pullDistance > pullThreshold;
                lastY = Float.NaN;
                pullDistance = 0;
                if (release) {
                    startRefresh();
                }
                break;
            default:
                break;
        }
        boolean handled = super.onTouchEvent(ev);
        // Claiming the down event keeps the following moves and the lift coming to this view even
        // if RecyclerView itself did not take it.
        return handled || action == MotionEvent.ACTION_DOWN;
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        // Checked only once scrolling has settled, so a fling that ends at the bottom gives one
        // call when it stops.
        if (state != SCROLL_STATE_IDLE || loadingListener == null || !loadingMoreEnabled
                || noMore || loadingData) {
            return;
        }
        LayoutManager layoutManager = getLayoutManager();
        // Only linear layouts are handled; any other layout manager never triggers load-more.
        if (!(layoutManager instanceof LinearLayoutManager)) {
            return;
        }
        int itemCount = layoutManager.getItemCount();
        int lastVisible = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        // NO_POSITION comes back when nothing is laid out, and an empty list never triggers.
        if (itemCount > 0 && lastVisible != NO_POSITION
                && lastVisible >= itemCount - 1 - limitNumberToCallLoadMore) {
            // Set before the call, so a listener that calls loadMoreComplete at once still leaves
            // loadingData false.
            loadingData = true;
            loadingListener.onLoadMore();
        }
    }

    public interface LoadingListener {

        void onRefresh();

        void onLoadMore();
    }

    /**
     * Pull-down header: the arrow and the time of the last finished refresh.
     */
    public static class ArrowRefreshHeader extends LinearLayout {
        final ImageView arrow;
        final TextView timeText;
        int progressStyle;

        public ArrowRefreshHeader(Context context) {
            super(context);
            setGravity(Gravity.CENTER);
            arrow = new ImageView(context);
            timeText = new TextView(context);
            // The time stays hidden until setRefreshTimeVisible(true).
            timeText.setVisibility(GONE);
            addView(arrow);
            addView(timeText);
        }

        public void setRefreshTimeVisible(boolean visible) {
            timeText.setVisibility(visible ? VISIBLE : GONE);
        }

        void refreshComplete() {
            // The text is set even while hidden, so showing it later shows the latest finish time.
            timeText.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        }
    }
}
