package com.selbero.azimov.pojo.sections;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.pritelor.analytics.events.AnalyticEvent;
import com.selbero.azimov.Controller;
import com.selbero.azimov.enums.DetailsType;
import com.selbero.azimov.interfaces.DetailsSection;
import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.interfaces.LifeCycleObserver;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * Base of the detail sections. The section row (table details_section) gives:
 * 0 serial, 1 section type, 2 tab serial, 3 title, 4 options (JSON), 5 details type, 6 sort order.
 */
public abstract class DetailsSectionImpl implements DetailsSection {

    private static final String TAG = DetailsSectionImpl.class.getName();

    public static final int COL_TYPE = 1;
    public static final int COL_TAB_REF = 2;
    public static final int COL_TITLE = 3;
    public static final int COL_OPTIONS = 4;

    protected final DataObject mDataObject;
    protected final Context mContext;
    protected final Nav mNav;
    protected final DetailsView mDetailsView;
    protected View mView;

    private final String mTabSerial;
    private final String mTitle;
    private JSONObject mStyleOptions = new JSONObject();

    public DetailsSectionImpl(Cursor sectionInfo, DetailsView detailsView, DataObject dataObject) {
        mDataObject = dataObject;
        mDetailsView = detailsView;
        // detailsView must not be null. Its Nav is read once and kept.
        mNav = detailsView.getNav();
        final FragmentActivity activity = getActivity();
        // Falls back to the application context when the page's fragment or its activity is gone.
        mContext = activity != null ? activity : Controller.getContext();

        // The cursor is positioned on this section's row; it moves on after the constructor.
        String tabSerial = null;
        String title = null;
        // A cursor not on a row leaves the tab serial and title null and the options empty.
        if (sectionInfo != null && !sectionInfo.isBeforeFirst() && !sectionInfo.isAfterLast()) {
            tabSerial = sectionInfo.getString(COL_TAB_REF);
            title = sectionInfo.getString(COL_TITLE);
            final String options = sectionInfo.getString(COL_OPTIONS);
            if (!TextUtils.isEmpty(options)) {
                try {
                    mStyleOptions = new JSONObject(options);
                } catch (JSONException e) {
                    // Bad options JSON keeps the empty object, so getStyleOptions never returns
                    // null.
                    Log.e(TAG, "Invalid section options", e);
                }
            }
        }
        mTabSerial = tabSerial;
        mTitle = title;
    }

    protected abstract View initView(ViewGroup parent);

    @Override
    public View createView(ViewGroup parent) {
        mView = initView(parent);
        // Visibility follows getStatus as soon as the view exists. onRefresh applies it again
        // after the data reloads.
        toggleVisibilityFromStatus();
        // Sections that follow the life cycle are told of it by the hosting fragment from now on.
        if (this instanceof LifeCycleObserver) {
            mDetailsView.addLifeCycleObserver((LifeCycleObserver) this);
        }
        return mView;
    }

    @Override
    public JSONObject getStyleOptions() {
        return mStyleOptions;
    }

    @Override
    public Status getStatus() {
        return Status.VISIBLE;
    }

    @Override
    public String getTabSerial() {
        return mTabSerial;
    }

    /**
     * @return the title given to the section in the database, may be null
     */
    public String getTitle() {
        return mTitle;
    }

    public FragmentActivity getActivity() {
        final Fragment fragment = mDetailsView.getFragment().get();
        // Null when the fragment is gone or not attached to an activity.
        return fragment == null ? null : fragment.getActivity();
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * @return true if the data object of the page is of this details type
     */
    public boolean isType(DetailsType type) {
        // Compares against the enum name lower-cased, e.g. EVENT gives "event".
        return mDataObject != null && type != null && mDataObject.isType(type.name().toLowerCase(Locale.US));
    }

    /**
     * Show the view only while the status is VISIBLE
     */
    public void toggleVisibilityFromStatus() {
        if (mView != null) {
            // Any status other than VISIBLE uses GONE, so the hidden section takes no space.
            mView.setVisibility(getStatus() == Status.VISIBLE ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Called when the page reloads its sections
     */
    public void onRefresh() {
        toggleVisibilityFromStatus();
    }

    public void sendAnalyticEvent(AnalyticEvent event) {
        mDetailsView.sendAnalyticEvent(event);
    }
}
