package com.dalteria.viviscilla.mainFragment.parking;

import android.content.Context;
import android.util.AttributeSet;

/** La stessa striscia di schede delle notizie, per le pagine della sosta. */
public class SlidingTabLayout extends com.dalteria.viviscilla.mainFragment.News.SlidingTabLayout {

    public SlidingTabLayout(Context context) {
        super(context);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
