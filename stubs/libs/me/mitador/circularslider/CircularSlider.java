/*
 * STAND-IN dello slider circolare me.mitador.circularslider (non servito dal registro): solo ciò che
 * l'app chiama. Un anello con un cursore; trascinare il dito sull'anello sposta il cursore e
 * comunica la posizione: (angolo - angolo di partenza) / 2π, con l'angolo misurato in senso
 * antiorario e la partenza in alto, come fa la libreria.
 */
package me.mitador.circularslider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class CircularSlider extends View {

    public interface OnSliderMovedListener {
        void onSliderMoved(double pos);
    }

    private static final double START_ANGLE = Math.PI / 2;

    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumb = new Paint(Paint.ANTI_ALIAS_FLAG);
    private double angle = START_ANGLE;
    private OnSliderMovedListener listener;

    public CircularSlider(Context context) {
        this(context, null);
    }

    public CircularSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(12 * getResources().getDisplayMetrics().density);
        ring.setColor(Color.parseColor("#1565C0"));
        thumb.setColor(Color.parseColor("#E65100"));
    }

    public void setOnSliderMovedListener(OnSliderMovedListener listener) {
        this.listener = listener;
    }

    private float radius() {
        return Math.min(getWidth(), getHeight()) / 2f - ring.getStrokeWidth();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float r = radius();
        canvas.drawCircle(cx, cy, r, ring);
        canvas.drawCircle(cx + (float) (r * Math.cos(angle)), cy - (float) (r * Math.sin(angle)), ring.getStrokeWidth(), thumb);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                angle = Math.atan2(getHeight() / 2f - event.getY(), event.getX() - getWidth() / 2f);
                invalidate();
                if (listener != null) {
                    listener.onSliderMoved((angle - START_ANGLE) / (2 * Math.PI));
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
