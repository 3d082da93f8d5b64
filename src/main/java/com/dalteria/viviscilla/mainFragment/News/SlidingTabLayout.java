/*
 * Draws a horizontally scrolling row of text tabs, one per ViewPager page, and paints a coloured
 * bar under the selected tab. setViewPager builds the tabs from the pager's adapter and keeps
 * selectedPosition in step with page changes. Tab clicks move the pager, and each change triggers
 * a redraw in which dispatchDraw paints the bar over the children.
 */
package com.dalteria.viviscilla.mainFragment.News;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/** Striscia di schede legata a un ViewPager: una TextView per pagina, con l'indicatore sotto la scheda scelta. */
public class SlidingTabLayout extends HorizontalScrollView {

    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    private final LinearLayout tabStrip;
    private final Paint indicatorPaint = new Paint();
    private boolean distributeEvenly;
    /**
     * No bar is drawn while this is unset.
     */
    private TabColorizer tabColorizer;
    private ViewPager viewPager;
    private int selectedPosition;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Lets the strip fill the visible width when the tabs are narrower than it, which the even
        // layout needs in order to share out that width.
        setFillViewport(true);
        tabStrip = new LinearLayout(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * Read only while setViewPager builds the tabs, so set it before that call.
     */
    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        this.tabColorizer = tabColorizer;
        invalidate();
    }

    /**
     * The pager must already have its adapter, whose count and page titles are read once here;
     * later adapter changes do not rebuild the tabs. Passing null leaves an empty strip.
     */
    public void setViewPager(ViewPager viewPager) {
        tabStrip.removeAllViews();
        this.viewPager = viewPager;
        if (viewPager == null) {
            return;
        }
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectedPosition = position;
                invalidate();
            }
        });
        selectedPosition = viewPager.getCurrentItem();
        PagerAdapter adapter = viewPager.getAdapter();
        // 12 dp in pixels; at a density of 2.0 that is 24 px on each side.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, padding, padding, padding);
            if (distributeEvenly) {
                // Zero width with weight 1 splits the strip equally: three tabs in a 900 px strip
                // get 300 px each.
                tab.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
            }
            final int position = i;
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Moving the pager fires onPageSelected, which updates selectedPosition and
                    // redraws.
                    SlidingTabLayout.this.viewPager.setCurrentItem(position);
                }
            });
            tabStrip.addView(tab);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The children are drawn first, so the bar is painted on top of the tabs.
        super.dispatchDraw(canvas);
        View selected = tabStrip.getChildAt(selectedPosition);
        if (selected == null || tabColorizer == null) {
            return;
        }
        indicatorPaint.setColor(tabColorizer.getIndicatorColor(selectedPosition));
        // The bar is 3 dp thick. At density 2.0, a 96 px tall view gets a bar from y 90 to 96,
        // spanning the selected tab's left and right edges.
        float thickness = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
        canvas.drawRect(selected.getLeft(), getHeight() - thickness, selected.getRight(), getHeight(), indicatorPaint);
    }
}
