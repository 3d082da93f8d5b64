/*
 * A View whose Paint turns any drawn line into a row of filled accent-colored dots. Every
 * constructor runs init to build that Paint, and onDraw draws one line with it from top to bottom.
 */
package com.dalteria.viviscilla.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.PathEffect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.dalteria.viviscilla.R;

/**
 * DottedLine draws a dotted line using a vertical dotted line across the horizontal
 * center of the view.
 */

public class DottedLine extends View {

    private Paint mPaint;

    public DottedLine(Context context) {
        super(context);
        init();
    }

    public DottedLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DottedLine(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public DottedLine(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        Resources resources = getResources();
        mPaint = new Paint();
        mPaint.setColor(resources.getColor(R.color.colorAccent));
        int dotRadius = resources.getDimensionPixelSize(R.dimen.divider_size_vert);
        int dotGap = resources.getDimensionPixelSize(R.dimen.divider_gap_vert);
        mPaint.setStyle(Paint.Style.FILL);
        Path path = new Path();
        // The circle is centered on the origin, so each stamp sits centered on the line; dotGap is
        // the advance between stamp centers, so radius 3 px with gap 10 px leaves 4 px of empty
        // space between dots.
        path.addCircle(0.0f, 0.0f, dotRadius, Path.Direction.CW);
        PathEffect effect = new PathDashPathEffect(path, dotGap, 0.0f,
                PathDashPathEffect.Style.ROTATE);
        mPaint.setPathEffect(effect);
        // setLayerType exists only from API 11, hence the check; the software layer draws this
        // view without hardware acceleration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Integer division puts x at half the width rounded down, e.g. 2 for a 5-px-wide view.
        canvas.drawLine(this.getWidth() / 2, 0, this.getWidth() / 2, this.getHeight(), mPaint);
    }
}
