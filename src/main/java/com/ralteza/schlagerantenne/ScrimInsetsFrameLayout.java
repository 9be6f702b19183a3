/*
 * Frame layout that stores the insets passed to fitSystemWindows and, after its normal drawing,
 * paints the insetForeground drawable into the four edge strips those insets describe.
 * fitSystemWindows keeps a copy of the insets, enables drawing only when a drawable exists and
 * schedules a redraw. draw then sizes one shared Rect for each strip in turn. The drawable's
 * callback points at this view only while it is attached to a window.
 */
package com.ralteza.schlagerantenne;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

// Draws a scrim drawable over the areas covered by the system window insets.
public class ScrimInsetsFrameLayout extends FrameLayout {
    public interface InsetsCallback {}

    private Drawable scrimDrawable;
    private Rect lastInsets;
    /**
     * One Rect is reused for all four strips, so drawing allocates nothing.
     */
    private Rect scrimBounds = new Rect();
    private InsetsCallback insetsCallback;

    /**
     * Reads only the insetForeground attribute, as the scrim drawable.
     */
    private void initAttributes(final Context context, final AttributeSet attrs,
        final int defStyle) {
        final TypedArray attributes = context.obtainStyledAttributes(attrs,
            R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (attributes == null) {
            return;
        }
        scrimDrawable = attributes.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        attributes.recycle();
        // Drawing stays off until insets arrive; fitSystemWindows turns it back on when a drawable
        // is present.
        setWillNotDraw(true);
    }

    public ScrimInsetsFrameLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    public ScrimInsetsFrameLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public void setOnInsetsCallback(final InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    @Override
    public void draw(final Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (lastInsets != null && scrimDrawable != null) {
            int saveCount = canvas.save();
            // Shifting by the scroll offset keeps the strips at the visible edges when the content
            // is scrolled.
            canvas.translate(getScrollX(), getScrollY());
            // Top
            scrimBounds.set(0, 0, width, lastInsets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            // Bottom
            scrimBounds.set(0, height - lastInsets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            // Left
            scrimBounds.set(0, lastInsets.top, lastInsets.left, height
                    - lastInsets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            // Right
            scrimBounds.set(width - lastInsets.right, lastInsets.top, width,
                    height - lastInsets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            canvas.restoreToCount(saveCount);
        }
    }

    @Override
    protected boolean fitSystemWindows(final Rect insets) {
        // Keeps its own copy of the insets rather than the caller's Rect.
        lastInsets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true marks the insets as consumed, so they are not passed on to child views.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // The callback lets the drawable ask this view to redraw. It is cleared on detach, so
            // the drawable no longer refers to the view.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }
}
