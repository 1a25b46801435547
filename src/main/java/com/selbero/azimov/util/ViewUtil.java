/*
 * View helpers for screens: themed placeholder images, text setters that hide views with empty
 * text, description text that becomes HTML or linkified text and can collapse to a few lines, and
 * a MakeRowItem builder for a simple clickable row made in code. All methods are static and keep
 * no state. Where marked nullable, the setters accept a null view, so callers can pass optional
 * views from a layout.
 */
package com.selbero.azimov.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.model.Theme;

public class ViewUtil {

    /** Lines of a "show more" description shown while collapsed. */
    private static final int DESCRIPTION_COLLAPSED_LINES = 4;

    public enum PLACEHOLDER_TYPE {
        VENUE("placeholder_venue");

        /** Theme drawable name that overrides the default placeholder. */
        final String themeName;

        PLACEHOLDER_TYPE(String themeName) {
            this.themeName = themeName;
        }
    }

    public static Drawable getPlaceholderDrawable(Context context, PLACEHOLDER_TYPE type) {
        // Both the type's theme name and the generic drawable go to Theme's builder, which decides
        // which one is returned.
        return Theme.DrawableBuilder.with(context).name(type.themeName).res(R.drawable.placeholder_generic).build();
    }

    /** Sets the text, or hides the view when the text is empty. */
    public static void setTvText(@Nullable TextView textView, @Nullable String text) {
        if (textView == null) {
            return;
        }
        // Empty means null or "". Whitespace-only text is still shown, unlike with Util.hasValue.
        if (TextUtils.isEmpty(text)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setText(text);
            // Visibility is set again so that a view hidden by an earlier empty call shows once it
            // gets text.
            textView.setVisibility(View.VISIBLE);
        }
    }

    public static void setTvTextRes(@Nullable TextView textView, int textRes, Context context) {
        // The resource string goes through setTvText, so an empty string resource hides the view.
        // The context must be non-null even when the view is null.
        setTvText(textView, context.getString(textRes));
    }

    /** Description text: HTML when it holds tags, otherwise plain text with web, mail and phone links. */
    public static void setDescriptionText(@Nullable String text, TextView textView) {
        if (text == null) {
            // Null becomes empty text, so the checks below need no null case.
            text = "";
        }
        // Any text containing both '<' and '>' is treated as HTML, even "a < b > c".
        // LinkMovementMethod makes its anchors tappable. Other text gets its web, mail and phone
        // links detected by Linkify.
        if (text.contains("<") && text.contains(">")) {
            textView.setText(Html.fromHtml(text));
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            textView.setText(text);
            Linkify.addLinks(textView, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
        }
    }

    /** Fills R.id.descriptionText of the row, collapsed to a few lines; tapping the text expands or collapses it. */
    public static void populateDescriptionShowMoreView(View row, String description) {
        final TextView descriptionTV = (TextView) row.findViewById(R.id.descriptionText);
        if (descriptionTV == null) {
            return;
        }
        setDescriptionText(description, descriptionTV);
        // Starts collapsed at four lines, with an ellipsis at the end.
        descriptionTV.setMaxLines(DESCRIPTION_COLLAPSED_LINES);
        descriptionTV.setEllipsize(TextUtils.TruncateAt.END);
        descriptionTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current max-lines value gives the state. Exactly four means collapsed, so a
                // tap expands to unlimited lines; any other value collapses the text again.
                boolean collapsed = descriptionTV.getMaxLines() == DESCRIPTION_COLLAPSED_LINES;
                descriptionTV.setMaxLines(collapsed ? Integer.MAX_VALUE : DESCRIPTION_COLLAPSED_LINES);
            }
        });
    }

    public static void setId(View view) {
        // generateViewId returns ids that do not collide with ids generated from resources, for
        // views built in code.
        view.setId(View.generateViewId());
    }

    public static void setVisibility(@Nullable View view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    /** The fragment's own root when it is a RelativeLayout; null otherwise, so callers fall back to a dialog. */
    @Nullable
    public static RelativeLayout findFragmentViewHolder(@Nullable View fragmentView) {
        return fragmentView instanceof RelativeLayout ? (RelativeLayout) fragmentView : null;
    }

    /** A clickable row with a title and an optional subtitle, built in code. */
    public static class MakeRowItem {

        private final Context mContext;
        private final String mTitle;
        private String mSubtitle;
        private View.OnClickListener mOnClickListener;

        private MakeRowItem(Context context, String title) {
            mContext = context;
            mTitle = title;
        }

        public static MakeRowItem with(Context context, String title) {
            return new MakeRowItem(context, title);
        }

        public MakeRowItem setSubtitle(String subtitle) {
            mSubtitle = subtitle;
            return this;
        }

        public MakeRowItem setOnClickListener(View.OnClickListener listener) {
            mOnClickListener = listener;
            return this;
        }

        public View getView() {
            // Each call builds a new view tree: a vertical layout with 12 dp padding, a 16 sp
            // title and a 14 sp subtitle. Each text view is GONE when its text is empty.
            LinearLayout row = new LinearLayout(mContext);
            row.setOrientation(LinearLayout.VERTICAL);
            int pad = Util.dpToPixel(12);
            row.setPadding(pad, pad, pad, pad);

            TextView title = new TextView(mContext);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            setTvText(title, mTitle);
            row.addView(title);

            TextView subtitle = new TextView(mContext);
            subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            setTvText(subtitle, mSubtitle);
            row.addView(subtitle);

            // Only when a listener is set does the row get the theme's selectable background as
            // touch feedback and become clickable.
            if (mOnClickListener != null) {
                TypedValue outValue = new TypedValue();
                mContext.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
                row.setBackgroundResource(outValue.resourceId);
                row.setOnClickListener(mOnClickListener);
            }
            return row;
        }
    }
}
