/*
 * Builds the screen in onActivityCreated. It reads the parent's sections once, adds a header and
 * an empty row container for each, and starts one loader per section whose result fills that
 * container. When the parent has no sections, its children are read at once and listed without
 * headers. Rows come from the product's ActionLinksAdapter when it offers one, else from
 * PlainAdapter. Every tap goes through mOnRowSelected to open, which acts by link type.
 */
package com.selbero.azimov.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pritelor.core.model.Product;
import com.selbero.azimov.R;
import com.selbero.azimov.adapter.ActionLinksAdapter;
import com.selbero.azimov.model.ActionLink;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.util.DatabaseUtil;
import com.selbero.azimov.util.ReplaceInfoUtil;
import com.selbero.azimov.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Action links screen (side-menu item): the links under a parent (the Nav's serial, "0" at the top
 * level) listed by section, filtered to this device (platform, tablet, landscape). A subgroup link
 * opens the same screen for its children.
 */
public class ActionLinks_Fragment extends AzimovFragmentImpl {

    /**
     * Parent ref used for the top-level links, and whenever the Nav has no serial.
     */
    private static final String TOP_LEVEL = "0";
    /**
     * Page ref for no particular page. Sections are always looked up with it, and links use it
     * when the Nav has no positive menu id.
     */
    private static final String ALL_PAGES = "-1";

    /**
     * Told when the user picks a row of an action links list.
     */
    public interface OnRowSelectedListener {
        void onRowSelected(ActionLink actionLink);
    }

    private LinearLayout mList;
    /**
     * Routes every row tap, from the product adapter or from PlainAdapter, to open.
     */
    private final OnRowSelectedListener mOnRowSelected = new OnRowSelectedListener() {
        @Override
        public void onRowSelected(ActionLink actionLink) {
            open(actionLink);
        }
    };
    /**
     * Row containers in the order their sections were added; a section's index here is its loader
     * id.
     */
    private final List<LinearLayout> mSections = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The whole list scrolls as one, so rows are added as plain views inside the ScrollView
        // rather than through a ListView.
        ScrollView scrollView = new ScrollView(getActivity());
        mList = new LinearLayout(getActivity());
        mList.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(mList);
        return scrollView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final Context context = getActivity();
        final Configuration config = getResources().getConfiguration();
        // A smallest width of 600dp or more counts as a tablet; the tablet and landscape flags
        // filter which links this device lists.
        final boolean tablet = config.smallestScreenWidthDp >= 600;
        final boolean landscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;
        final String parentRef = getParentRef();
        // For example, a Nav with menu id 7 limits links to page "7", while menu id 0 or no Nav
        // uses ALL_PAGES.
        final String pageRef = getNav() != null && getNav().getMenuId() > 0 ? String.valueOf(getNav().getMenuId()) : ALL_PAGES;

        // Starting from an empty list and section index keeps loader ids equal to positions in
        // mSections.
        mList.removeAllViews();
        mSections.clear();
        Cursor sections = ActionLink.getSectionsCursor(context, parentRef, ALL_PAGES, tablet, landscape);
        try {
            while (sections.moveToNext()) {
                // Column 0 is the section's ref and column 1 its title.
                final String sectionRef = sections.getString(0);
                TextView header = new TextView(context);
                header.setText(sections.getString(1));
                header.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                final int padding = Util.dpToPixel(12);
                header.setPadding(padding, padding, padding, 0);
                mList.addView(header);
                final LinearLayout rows = new LinearLayout(context);
                rows.setOrientation(LinearLayout.VERTICAL);
                mList.addView(rows);
                mSections.add(rows);
                // one loader per section, its id the section's position
                getLoaderManager().initLoader(mSections.size() - 1, null, new LoaderManager.LoaderCallbacks<Cursor>() {
                    @Override
                    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                        return ActionLink.getLinksCursorLoader(context, sectionRef, parentRef, pageRef, tablet, landscape);
                    }

                    @Override
                    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
                        // showRows clears the container first, so a reload replaces the rows
                        // instead of adding to them.
                        showRows(rows, cursor);
                    }

                    @Override
                    public void onLoaderReset(Loader<Cursor> loader) {
                        // When the loader's cursor is reset, the rows built from it are removed as
                        // well.
                        rows.removeAllViews();
                    }
                });
            }
        } finally {
            // The sections cursor is only read inside this loop, so it is closed once the loaders
            // are set up.
            DatabaseUtil.closeCursor(sections);
        }

        // links without sections: all the supported children of the parent
        if (mSections.isEmpty()) {
            // Read directly without a loader, and closed right after its rows are built.
            final Cursor links = ActionLink.getChildrenCursor(context, parentRef, tablet, landscape);
            showRows(mList, links);
            DatabaseUtil.closeCursor(links);
        }
    }

    private String getParentRef() {
        final Nav nav = getNav();
        // A null Nav or a Nav with a null or empty serial falls back to TOP_LEVEL.
        return nav == null || TextUtils.isEmpty(nav.getSerial()) ? TOP_LEVEL : nav.getSerial();
    }

    private void showRows(ViewGroup rows, Cursor cursor) {
        rows.removeAllViews();
        // A null cursor or a fragment with no activity leaves the container empty.
        if (cursor == null || getActivity() == null) {
            return;
        }
        // The product may supply its own adapter, given this screen's Nav as a uri string; a null
        // result falls back to PlainAdapter.
        ActionLinksAdapter adapter = Product.getInstance().getActionLinksAdapter(this, cursor, getNav() == null ? null : getNav().toUri().toString(), null, mOnRowSelected);
        if (adapter == null) {
            adapter = new PlainAdapter(getActivity(), cursor, mOnRowSelected);
        }
        // Every row is built at once and kept, because the rows live in a LinearLayout rather than
        // a recycling list.
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.addView(adapter.getView(i, null, rows));
        }
    }

    /**
     * Opens the link by its type: a subgroup, the settings or an app uri in the app, e-mail and
     * rating in their apps, any other link with a value as a web page.
     */
    private void open(ActionLink actionLink) {
        final Context context = getActivity();
        final String value = actionLink.actionValue;
        switch (actionLink.actionType) {
            case SUBGROUP:
                // Reopens this screen with the link's serial as the new parent ref, so
                // getParentRef lists that link's children.
                ReplaceInfoUtil.post(Nav.byClassName(ActionLinks_Fragment.class.getName()).setSerial(actionLink.serial).setTitle(actionLink.title));
                break;
            case APP_PREFERENCES:
                ReplaceInfoUtil.post(new Nav("/settings").setTitle(actionLink.title));
                break;
            case EMAIL:
                Util.email(context, value);
                break;
            case RATE_THIS_APP:
                Util.openInMarket(context, context.getPackageName());
                break;
            default:
                // A link without a value has nowhere to go and is ignored.
                if (TextUtils.isEmpty(value)) {
                    return;
                }
                // A value starting with the app's own scheme and a colon stays in the app as a
                // Nav; any other value opens as a web page titled with the link's title.
                if (value.startsWith(getString(R.string.app_url_scheme) + ":")) {
                    ReplaceInfoUtil.post(new Nav(value));
                } else {
                    Util.OpenWebSite.with(context, value).setTitle(actionLink.title).open();
                }
                break;
        }
    }

    /**
     * One title line per link; a row click hands the row's link to the listener.
     */
    private static class PlainAdapter extends ActionLinksAdapter {

        PlainAdapter(Context context, Cursor cursor, final OnRowSelectedListener listener) {
            super(context, cursor, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The row's tag is read as its ActionLink, which bindView stores with
                    // setViewTag.
                    listener.onRowSelected((ActionLink) view.getTag());
                }
            });
        }

        @Override
        protected int getLayoutResId(Cursor cursor) {
            // Every link uses the two-line row layout.
            return R.layout.row_2lines;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            super.bindView(view, context, cursor);
            // A new ActionLink is read from the cursor's current row for each bound view.
            final ActionLink link = new ActionLink(cursor);
            ((TextView) getViewHolder(view).getView(R.id.title)).setText(link.title);
            // Only the title is shown; the thumbnail and the subtitle are hidden.
            getViewHolder(view).getView(R.id.thumbnail).setVisibility(View.GONE);
            getViewHolder(view).getView(R.id.subtitle).setVisibility(View.GONE);
            setViewTag(view, link);
        }
    }
}
