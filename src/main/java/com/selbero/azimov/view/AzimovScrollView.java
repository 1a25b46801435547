package com.selbero.azimov.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * ScrollView that reports its vertical scroll and tells if its content can scroll at all
 */
public class AzimovScrollView extends ScrollView {

    public interface OnScrollListener {
        void onScrollChanged(int scrollY);
    }

    private OnScrollListener mOnScrollListener;

    public AzimovScrollView(Context context) {
        super(context);
    }

    public AzimovScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Holds a single listener; a new call replaces the old one, and null removes it.
     */
    public void setOnScrollListener(OnScrollListener listener) {
        mOnScrollListener = listener;
    }

    /**
     * @return true if the content is taller than the visible area
     */
    public boolean canScroll() {
        // A ScrollView holds at most one direct child.
        final View child = getChildCount() > 0 ? getChildAt(0) : null;
        // Padding is subtracted: a 1000 px view with 16 px top and bottom padding scrolls once the
        // child is taller than 968 px.
        return child != null && child.getHeight() > getHeight() - getPaddingTop() - getPaddingBottom();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Super runs first. t is the new vertical offset in pixels.
        super.onScrollChanged(l, t, oldl, oldt);
        if (mOnScrollListener != null) {
            mOnScrollListener.onScrollChanged(t);
        }
    }
}
