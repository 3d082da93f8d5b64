/*
 * Draws section header bars in a RecyclerView from a callback that says which positions start a
 * section and which header text each position has. getItemOffsets pushes section-starting rows
 * down by the header height. onDrawOver paints a grey bar with dark text into that gap. When
 * sticky, a header whose row has scrolled above the top is clamped to y=0 so it stays visible.
 */
package com.dalteria.viviscilla.utils.RecyclerViewUtils;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** Intestazioni di sezione sopra le righe che aprono una sezione; con sticky la corrente resta in alto. */
public class RecyclerSectionItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * A null header from getSectionHeader means no header is drawn for that position.
     */
    public interface SectionCallback {
        boolean isSection(int position);

        CharSequence getSectionHeader(int position);
    }

    private final int headerOffset;
    private final boolean sticky;
    private final SectionCallback sectionCallback;
    private final Paint background = new Paint();
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RecyclerSectionItemDecoration(int headerHeight, boolean sticky, SectionCallback sectionCallback) {
        this.headerOffset = headerHeight;
        this.sticky = sticky;
        this.sectionCallback = sectionCallback;
        background.setColor(Color.parseColor("#EEEEEE"));
        text.setColor(Color.DKGRAY);
        // Text size is 45% of the header height, and the baseline is set at 65% of it. A 100 px
        // header gets 45 px text with its baseline at top+65.
        text.setTextSize(headerHeight * 0.45f);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // Rows not bound to an adapter position get no offset.
        if (position != RecyclerView.NO_POSITION && sectionCallback.isSection(position)) {
            outRect.top = headerOffset;
        }
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        CharSequence previous = null;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION) {
                continue;
            }
            CharSequence title = sectionCallback.getSectionHeader(position);
            // Skips rows that continue the section of the previous drawn child. The first visible
            // child with a header always draws one, even mid-section, which is what keeps the
            // current header on screen when sticky.
            if (title == null || (title.equals(previous) && !sectionCallback.isSection(position))) {
                continue;
            }
            // Example: a row whose top is 40 with a 100 px header gives -60. Sticky clamps it to 0
            // so the whole bar shows; otherwise it stays partly off the top.
            int top = child.getTop() - headerOffset;
            if (sticky) {
                top = Math.max(0, top);
            }
            c.drawRect(0, top, parent.getWidth(), top + headerOffset, background);
            c.drawText(title.toString(), 32, top + headerOffset * 0.65f, text);
            previous = title;
        }
    }
}
