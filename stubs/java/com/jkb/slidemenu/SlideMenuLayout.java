// Stands in for the SlideMenu library's SlideMenuLayout (left menu that slides the content aside).
package com.jkb.slidemenu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/** Child 0 is the left menu, child 1 the content. The menu starts hidden left of the content. */
public class SlideMenuLayout extends FrameLayout {
    /** A match_parent menu takes this share of the width, so part of the content stays visible. */
    private static final float FULL_MENU_FRACTION = 0.8f;
    private boolean leftOpen;

    public SlideMenuLayout(Context context) {
        super(context);
    }

    public SlideMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlideMenuLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        View menu = getMenuView();
        if (menu != null && menu.getLayoutParams().width == ViewGroup.LayoutParams.MATCH_PARENT) {
            int width = (int) (getMeasuredWidth() * FULL_MENU_FRACTION);
            menu.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(menu.getMeasuredHeight(), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        applyOffsets();
    }

    public void toggleLeftSlide() {
        leftOpen = !leftOpen;
        applyOffsets();
    }

    public boolean isLeftSlideOpen() {
        return leftOpen;
    }

    private View getMenuView() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    private void applyOffsets() {
        View menu = getMenuView();
        if (menu == null) {
            return;
        }
        // The menu is laid out at the left edge; the offset is measured from there.
        int menuWidth = menu.getMeasuredWidth();
        float shift = leftOpen ? menuWidth : 0f;
        menu.setTranslationX(shift - menuWidth - menu.getLeft() + getPaddingLeft());
        if (getChildCount() > 1) {
            getChildAt(1).setTranslationX(shift);
        }
    }
}
