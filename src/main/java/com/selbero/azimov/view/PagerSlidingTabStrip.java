/*
 * Turns a ViewPager's pages into a horizontal row of text tabs inside a scroll view, and draws a
 * sliding indicator, an underline and dividers over them. setViewPager registers the inner
 * PageListener on the pager and builds the tabs. From then on the listener writes the current
 * position and scroll fraction, which onDraw reads to place the indicator, and it scrolls the
 * strip so the active tab stays in view. Style setters either restyle the existing tabs or only
 * redraw, while setShouldExpand rebuilds the tabs. A listener set through setOnPageChangeListener
 * receives every pager event after the strip has handled it.
 */
package com.selbero.azimov.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * Tab strip for a ViewPager: one text tab per page, an indicator under the selected tab that
 * follows the page scroll, an optional underline and dividers.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    /**
     * Holds one TextView per page in page order, so a child's index equals its page position
     * throughout the class.
     */
    private final LinearLayout mTabsContainer;
    private final PageListener mPageListener = new PageListener();
    private final Paint mRectPaint = new Paint();
    private final Paint mDividerPaint = new Paint();

    private ViewPager mPager;
    /**
     * PageListener forwards each callback to this listener after the strip has updated itself. It
     * may be null.
     */
    private ViewPager.OnPageChangeListener mDelegatePageListener;

    /**
     * These hold the page at the left of the current scroll and the fraction scrolled toward the
     * next page. PageListener writes them; onDraw and updateTabStyles read them.
     */
    private int mCurrentPosition;
    private float mCurrentPositionOffset;

    private int mIndicatorColor = 0xFF666666;
    private int mUnderlineColor = 0x1A000000;
    private int mDividerColor = 0x1A000000;
    private int mIndicatorHeight;
    private int mUnderlineHeight;
    private int mDividerPadding;
    private int mTabPadding;
    private int mTextSize;
    private int mTextStyle = Typeface.BOLD;
    private int mTabBackgroundResId;
    private boolean mShouldExpand;
    private boolean mAllCaps = true;
    private ColorStateList mTextColor = ColorStateList.valueOf(0xFF666666);

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Filling the viewport makes the container span the full width when the tabs are narrower
        // than the strip. setWillNotDraw(false) is needed because a ViewGroup otherwise skips
        // onDraw.
        setFillViewport(true);
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);
        mTabsContainer = new LinearLayout(context);
        mTabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(mTabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mIndicatorHeight = dp(8);
        mUnderlineHeight = dp(2);
        mDividerPadding = dp(12);
        mTabPadding = dp(24);
        // The text size is converted from sp, so it follows the user's font scale. updateTabStyles
        // applies the result as raw pixels.
        mTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
        mRectPaint.setAntiAlias(true);
        mRectPaint.setStyle(Paint.Style.FILL);
        mDividerPaint.setAntiAlias(true);
        mDividerPaint.setStrokeWidth(dp(1));
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public void setViewPager(ViewPager pager) {
        mPager = pager;
        // The tabs are built from the pager's adapter right here. With no adapter yet, the strip
        // stays empty until notifyDataSetChanged is called again.
        pager.addOnPageChangeListener(mPageListener);
        notifyDataSetChanged();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mDelegatePageListener = listener;
    }

    /**
     * Rebuild the tabs from the pager adapter's page titles
     */
    public void notifyDataSetChanged() {
        // The tabs are cleared first, so a missing pager or adapter leaves an empty strip, which
        // onDraw then skips.
        mTabsContainer.removeAllViews();
        if (mPager == null || mPager.getAdapter() == null) {
            return;
        }
        final int count = mPager.getAdapter().getCount();
        for (int i = 0; i < count; i++) {
            final CharSequence title = mPager.getAdapter().getPageTitle(i);
            addTab(i, title == null ? "" : title.toString());
        }
        mCurrentPosition = mPager.getCurrentItem();
        updateTabStyles();
    }

    private void addTab(final int position, String title) {
        final TextView tab = new TextView(getContext());
        tab.setText(title);
        tab.setGravity(Gravity.CENTER);
        tab.setSingleLine();
        tab.setFocusable(true);
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is captured when the tab is built. It stays right only while the
                // adapter's pages match the tabs, so a changed adapter needs notifyDataSetChanged.
                mPager.setCurrentItem(position);
            }
        });
        // With mShouldExpand, each tab gets width 0 and weight 1, so all tabs share the
        // container's width equally. Otherwise each tab is as wide as its text plus padding. These
        // params are set only here, which is why setShouldExpand rebuilds the tabs.
        final LinearLayout.LayoutParams params = mShouldExpand
                ? new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f)
                : new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        mTabsContainer.addView(tab, position, params);
    }

    private void updateTabStyles() {
        for (int i = 0; i < mTabsContainer.getChildCount(); i++) {
            final TextView tab = (TextView) mTabsContainer.getChildAt(i);
            if (mTabBackgroundResId != 0) {
                tab.setBackgroundResource(mTabBackgroundResId);
            }
            tab.setPadding(mTabPadding, 0, mTabPadding, 0);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
            tab.setTypeface(null, mTextStyle);
            tab.setTextColor(mTextColor);
            // Caps come from upper-casing the text in the default locale, not from the TextView
            // flag. The title is read again from the adapter, so turning mAllCaps off restores the
            // original case.
            tab.setAllCaps(false);
            final CharSequence title = mPager == null || mPager.getAdapter() == null ? null : mPager.getAdapter().getPageTitle(i);
            final String text = title == null ? "" : title.toString();
            tab.setText(mAllCaps ? text.toUpperCase(Locale.getDefault()) : text);
            tab.setSelected(i == mCurrentPosition);
        }
    }

    private void scrollToChild(int position, int offset) {
        final View tab = mTabsContainer.getChildAt(position);
        if (tab != null) {
            // Scrolls so the tab's left edge plus the offset sits 52 dp from the strip's left
            // edge. HorizontalScrollView clamps the value, so for the first tabs the strip stays
            // at 0.
            scrollTo(tab.getLeft() + offset - dp(52), 0);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn in the layout editor or when there are no tabs.
        if (isInEditMode() || mTabsContainer.getChildCount() == 0) {
            return;
        }
        final int height = getHeight();

        // indicator, sliding between the current and the next tab
        mRectPaint.setColor(mIndicatorColor);
        final View current = mTabsContainer.getChildAt(mCurrentPosition);
        if (current != null) {
            float left = current.getLeft();
            float right = current.getRight();
            final View next = mTabsContainer.getChildAt(mCurrentPosition + 1);
            if (mCurrentPositionOffset > 0f && next != null) {
                // Moves each edge linearly from the current tab toward the next by the scroll
                // fraction. Example: current spans 0 to 100, next spans 100 to 250, offset 0.4.
                // Then left = 0.4·100 + 0.6·0 = 40 and right = 0.4·250 + 0.6·100 = 160.
                left = mCurrentPositionOffset * next.getLeft() + (1f - mCurrentPositionOffset) * left;
                right = mCurrentPositionOffset * next.getRight() + (1f - mCurrentPositionOffset) * right;
            }
            canvas.drawRect(left, height - mIndicatorHeight, right, height, mRectPaint);
        }

        // underline
        mRectPaint.setColor(mUnderlineColor);
        // The underline spans the whole tab container, which can be wider than the visible strip.
        // It is drawn after the indicator, so it paints over the indicator's bottom edge.
        canvas.drawRect(0, height - mUnderlineHeight, mTabsContainer.getWidth(), height, mRectPaint);

        // dividers
        mDividerPaint.setColor(mDividerColor);
        // One divider goes at the right edge of every tab except the last, inset mDividerPadding
        // from top and bottom; n tabs give n − 1 lines.
        for (int i = 0; i < mTabsContainer.getChildCount() - 1; i++) {
            final View tab = mTabsContainer.getChildAt(i);
            canvas.drawLine(tab.getRight(), mDividerPadding, tab.getRight(), height - mDividerPadding, mDividerPaint);
        }
    }

    private class PageListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // position is the page at the left of the viewport, so during a backward swipe it
            // already names the earlier page and the fraction counts from it. The strip scrolls by
            // the same fraction of that tab's width, and invalidate redraws the indicator.
            mCurrentPosition = position;
            mCurrentPositionOffset = positionOffset;
            final View tab = mTabsContainer.getChildAt(position);
            if (tab != null) {
                scrollToChild(position, (int) (positionOffset * tab.getWidth()));
            }
            invalidate();
            if (mDelegatePageListener != null) {
                mDelegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // When the scroll settles, the strip snaps to the pager's current tab with no offset.
            if (state == ViewPager.SCROLL_STATE_IDLE && mPager != null) {
                scrollToChild(mPager.getCurrentItem(), 0);
            }
            if (mDelegatePageListener != null) {
                mDelegatePageListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // Resetting the fraction puts the indicator fully on the chosen tab. Restyling moves
            // the selected state to the chosen tab.
            mCurrentPosition = position;
            mCurrentPositionOffset = 0f;
            updateTabStyles();
            invalidate();
            if (mDelegatePageListener != null) {
                mDelegatePageListener.onPageSelected(position);
            }
        }
    }

    public void setShouldExpand(boolean shouldExpand) {
        mShouldExpand = shouldExpand;
        // The tabs are rebuilt because their layout params depend on this flag and are set only in
        // addTab.
        notifyDataSetChanged();
    }

    public void setAllCaps(boolean allCaps) {
        mAllCaps = allCaps;
        updateTabStyles();
    }

    public void setTextColor(ColorStateList textColor) {
        mTextColor = textColor;
        updateTabStyles();
    }

    public void setIndicatorColor(int color) {
        mIndicatorColor = color;
        invalidate();
    }

    public void setIndicatorHeight(int heightPx) {
        mIndicatorHeight = heightPx;
        invalidate();
    }

    public void setUnderlineHeight(int heightPx) {
        mUnderlineHeight = heightPx;
        invalidate();
    }

    public void setDividerColorResource(int resId) {
        // Takes a color resource id, not a color value, and resolves it through ContextCompat.
        mDividerColor = ContextCompat.getColor(getContext(), resId);
        invalidate();
    }

    public void setTabPaddingLeftRight(int paddingPx) {
        mTabPadding = paddingPx;
        updateTabStyles();
    }

    public void setTextSize(int textSizePx) {
        mTextSize = textSizePx;
        updateTabStyles();
    }

    /**
     * @param resId drawable of each tab, 0 for none
     */
    public void setTabBackground(int resId) {
        mTabBackgroundResId = resId;
        updateTabStyles();
    }

    public void setTextStyle(int style) {
        mTextStyle = style;
        updateTabStyles();
    }
}
