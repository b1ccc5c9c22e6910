/*
 * One full-size ImageView that Glide fills with the current ad's image; show picks the ad and,
 * when there is more than one, posts next to advance after three seconds, so the slides loop
 * through the list. The tap listener reads current, so it opens the ad on screen.
 */
package com.green.marmot.widget;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.green.marmot.bean.AdvBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the ads' images in turn, one every three seconds; a tap opens the shown ad's url.
 */
public class SlideAdvView extends FrameLayout {
    private final ImageView imageView;
    private List<AdvBean> advs = new ArrayList<>();
    private int current;
    /**
     * Reads current when it runs, not when created, so one Runnable serves every step.
     */
    private final Runnable next = () -> show(current + 1);

    public SlideAdvView(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        imageView.setOnClickListener(v -> getContext().startActivity(
                new Intent(Intent.ACTION_VIEW, Uri.parse(advs.get(current).getUrl()))));
    }

    public void setImageUrls(List<AdvBean> list) {
        advs = list;
        show(0);
    }

    private void show(int index) {
        // Dropping the pending step first keeps a single timer chain even when setImageUrls is
        // called again.
        removeCallbacks(next);
        // Wraps around: with 3 ads, index 3 gives 0.
        current = index % advs.size();
        Glide.with(getContext()).load(advs.get(current).getImg()).into(imageView);
        if (advs.size() > 1) {
            postDelayed(next, 3000);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Ends the chain so no step runs after the view has left the window.
        removeCallbacks(next);
        super.onDetachedFromWindow();
    }
}
