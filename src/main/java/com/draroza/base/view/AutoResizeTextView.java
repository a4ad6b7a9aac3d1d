/*
 * A title TextView that shrinks its text, starting from maxTextSize, until it fits the measured
 * width within its maximum line count.
 */
package com.draroza.base.view;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

public class AutoResizeTextView extends AppCompatTextView {
    /**
     * Upper bound in pixels, matching the px unit used in onMeasure; 0 turns fitting off.
     */
    private float maxTextSize;

    public AutoResizeTextView(Context context) {
        super(context);
    }

    public void setMaxTextSize(int maxTextSize) {
        this.maxTextSize = maxTextSize;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec) - getCompoundPaddingLeft() - getCompoundPaddingRight();
        // An UNSPECIFIED width gives no limit to fit against, so the size is left alone.
        if (maxTextSize > 0 && width > 0 && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            CharSequence text = getText();
            // A non-positive max line count is treated as no line limit.
            int maxLines = getMaxLines() > 0 ? getMaxLines() : Integer.MAX_VALUE;
            // A copy of the paint, so the trials leave the view's own paint unchanged.
            TextPaint paint = new TextPaint(getPaint());
            float size = maxTextSize;
            // Steps down 1px at a time. For example, with a maximum of 40 and a fit at 37, four
            // layouts are built. It stops at 1 even if the text still overflows.
            while (size > 1) {
                paint.setTextSize(size);
                if (new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false).getLineCount() <= maxLines) {
                    break;
                }
                size--;
            }
            // Skipped when unchanged, since setTextSize requests another layout.
            if (size != getTextSize()) {
                setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
