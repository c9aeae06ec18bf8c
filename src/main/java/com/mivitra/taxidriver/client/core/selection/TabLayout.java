/*
 * Builds one equal-width TextView tab per adapter page when setViewPager is called, then keeps the
 * tabs in step with the pager. A tab click sets the pager's current item, and the pager's
 * onPageSelected marks the matching tab selected and redraws. onDraw paints a bar under the tab at
 * the pager's current item. setViewPager needs a pager that already has its adapter.
 * setOnPageChangeListener works before or after it, because the forwarding listener reads the
 * field on every callback.
 */
package com.mivitra.taxidriver.client.core.selection;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.avisbudget.driverplus.generic.R;

/**
 * A row of tabs, one per page of a ViewPager, titled by its adapter's page titles. Tapping a tab
 * shows its page; the current page's tab is underlined in the accent colour. Page changes are
 * passed on to the listener given with setOnPageChangeListener.
 */
public class TabLayout extends LinearLayout {
    private final Paint indicator = new Paint();
    private final int indicatorHeight;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;

    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // ViewGroups skip onDraw by default; without this call the indicator would never be
        // painted.
        setWillNotDraw(false);
        indicator.setColor(ContextCompat.getColor(context, R.color.colorAccent));
        // 3dp converted to pixels. Example: at a density of 2 this is 6 px, and tab padding, four
        // times that, is 24 px.
        indicatorHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
                getResources().getDisplayMetrics());
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        // Clears earlier tabs so that calling this again does not stack a second row.
        removeAllViews();
        PagerAdapter adapter = viewPager.getAdapter();
        int padding = indicatorHeight * 4;
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, padding, padding, padding);
            // Copied into a final local because the lambda cannot capture the loop variable, which
            // keeps changing.
            final int position = i;
            tab.setOnClickListener(v -> viewPager.setCurrentItem(position));
            // Width 0 with weight 1 splits the row evenly, so three tabs each take a third.
            addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        // Added rather than set, so other listeners on the pager keep working. A null external
        // listener is simply skipped.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (listener != null) listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                select(position);
                if (listener != null) listener.onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (listener != null) listener.onPageScrollStateChanged(state);
            }
        });
        // Marks the starting tab, because onPageSelected does not fire for the page that is
        // already shown.
        select(viewPager.getCurrentItem());
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    private void select(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == position);
        }
        // Redraws so the underline moves to the newly selected tab.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // getChildAt returns null for an index with no tab, for example when the adapter is empty,
        // and then nothing is drawn.
        View tab = viewPager != null ? getChildAt(viewPager.getCurrentItem()) : null;
        if (tab != null) {
            // The bar spans the tab's left to right edge across the bottom indicatorHeight pixels.
            // It jumps on selection rather than following scroll offsets.
            canvas.drawRect(tab.getLeft(), getHeight() - indicatorHeight, tab.getRight(), getHeight(), indicator);
        }
    }
}
