package com.selbero.azimov.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.CursorAdapter;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.view.ViewHolder;

/**
 * Base of the cursor list adapters: inflates the row layout of the subclass, keeps a ViewHolder on
 * each row (under the key R.id.tag_view_holder, so the plain tag stays free for the row's item)
 * and hands row clicks to the given listener.
 */
public abstract class RowAdapter extends CursorAdapter {

    protected FragmentActivity mActivity;
    protected boolean mIsDarkTheme;
    private final View.OnClickListener mOnClickListener;

    public RowAdapter(Context context, Cursor c, View.OnClickListener onClickListener) {
        // Flag 0 registers no content observer, so the owner must swap in a new cursor when the
        // data changes.
        super(context, c, 0);
        mOnClickListener = onClickListener;
        // mActivity stays null for any context that is not a FragmentActivity.
        if (context instanceof FragmentActivity) {
            mActivity = (FragmentActivity) context;
        }
        // A theme that says it is not light is dark.
        final TypedValue value = new TypedValue();
        // Dark only when the attribute resolves and is false. A theme without the attribute counts
        // as light.
        mIsDarkTheme = context.getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.isLightTheme, value, true)
                && value.data == 0;
    }

    protected abstract int getLayoutResId(Cursor cursor);

    protected boolean isEditMode() {
        return false;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final View view = LayoutInflater.from(context).inflate(getLayoutResId(cursor), parent, false);
        view.setTag(R.id.tag_view_holder, new ViewHolder(view));
        // The listener is set only when the row is inflated, so isEditMode is read once per row
        // view and not on rebinds.
        if (mOnClickListener != null && !isEditMode()) {
            view.setOnClickListener(mOnClickListener);
        }
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final View title = getViewHolder(view).getView(R.id.title);
        if (title instanceof TextView) {
            setTitleTextColor((TextView) title, context);
        }
    }

    protected ViewHolder getViewHolder(View view) {
        ViewHolder holder = (ViewHolder) view.getTag(R.id.tag_view_holder);
        // A row without a holder, for instance one not made by newView, gets one here on first
        // use.
        if (holder == null) {
            holder = new ViewHolder(view);
            view.setTag(R.id.tag_view_holder, holder);
        }
        return holder;
    }

    /**
     * @return the content part of a row (R.id.content_layout), or the row itself
     */
    protected View getContentLayout(View view) {
        final View content = getViewHolder(view).getView(R.id.content_layout);
        return content != null ? content : view;
    }

    protected void setTitleTextColor(TextView textView, Context context) {
        final Integer color = Theme.GetColor.with(context).res(R.color.row_title_textColor).getColor();
        // A null color keeps the text color of the layout.
        if (color != null) {
            textView.setTextColor(color);
        }
    }

    /**
     * Keep the row's item (e.g. its serial) as the plain tag, read back by the click listener
     */
    protected void setViewTag(View view, Object tag) {
        view.setTag(tag);
    }
}
