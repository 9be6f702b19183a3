/*
 * TextView that always reports itself as focused and forwards only focus gains to TextView, so a
 * marquee keeps running whatever actually holds focus.
 */
package com.ralteza.schlagerantenne;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A replacement for TextView that is always scrolling.
 */
public class ScrollingTextView extends TextView {

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context) {
        super(context);
    }

    /**
     * Always true, which meets the focus condition the marquee checks before scrolling.
     */
    @Override
    public boolean isFocused() {
        return true;
    }

    @Override
    protected void onFocusChanged(final boolean focused, final int direction,
        final Rect previouslyFocusedRect) {
        // Focus loss is dropped, so TextView never runs its lost-focus handling.
        if (focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    @Override
    public void onWindowFocusChanged(final boolean focused) {
        // Losing window focus is ignored for the same reason.
        if (focused) {
            super.onWindowFocusChanged(focused);
        }
    }
}
