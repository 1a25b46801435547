package com.selbero.azimov.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.pritelor.analytics.events.GenericAnalyticEvent;
import com.pritelor.config.CONFIG;
import com.pritelor.config.SEMANTICS;
import com.pritelor.core.model.Product;
import com.pritelor.player.service.TourAudioServiceLaunchData;
import com.selbero.azimov.R;
import com.selbero.azimov.game.GameActionType;
import com.selbero.azimov.game.GameApi;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.interfaces.OnProgressListener;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.DetailsDisplay;
import com.selbero.azimov.model.Doc;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.EventObj;
import com.selbero.azimov.model.Index;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.model.baseDb.CachePidTable;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.util.FileCache;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.NetworkUtil;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.ViewUtil;
import com.selbero.azimov.view.AzimovRadioButton;
import com.selbero.azimov.view.FeedbackViewGroup;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter for DataExtensions
 *
 */
public class DataExtensionAdapter extends RowAdapter {

    public static final String TAG = DataExtensionAdapter.class.toString();

    /**
     * The styles the elements can have
     */
    private final DetailsDisplay.IStyle mStyle;

    /**
     * Indicates if the data object is displayed
     */
    private final boolean mShowDataObj;

    /**
     * The styles that are setting clickable state to views
     */
    private DetailsDisplay.IStyle[] mClickableStyles =
            {DetailsDisplay.EStyle.ACTION_EMAIL,
                    DetailsDisplay.EStyle.ACTION_PHONE,
                    DetailsDisplay.EStyle.VIDEO,
                    DetailsDisplay.EStyle.MUSIC,
                    DetailsDisplay.EStyle.GOOGLE_PLAY,
                    DetailsDisplay.EStyle.FLICKR_GROUP,
                    DetailsDisplay.EStyle.FLICKR_SET,
                    DetailsDisplay.EStyle.DEEP_LINK,
                    DetailsDisplay.EStyle.ACTION_WEB,
                    DetailsDisplay.EStyle.ACTION_TWITTER,
                    DetailsDisplay.EStyle.LINK_REPLACE,
                    DetailsDisplay.EStyle.ACTION_FACEBOOK,
                    DetailsDisplay.EStyle.ACTION_LINKEDIN,
                    DetailsDisplay.EStyle.OPEN_EXTERNAL_ANDROID
            };

    /**
     * The Google Analytics Page Uri
     */
    protected String mGAPageUri;

    /**
     * The options of this data extension
     */
    protected JSONObject mOptions;

    /**
     * Indicates if the adapter is in Edit Mode or Details.
     */
    protected boolean mIsEditMode;

    /**
     * Key of DataExtensionAdapter
     */
    protected String mKey;

    /**
     * The TextView which has the title text.
     */
    protected TextView mTitleTV;

    /**
     * The header that should appear above this DataExtensionAdapter when it is used in Form.
     */
    private String mHeader;

    /**
     * The Layout Resource Id
     */
    private int mLayoutResId;

    /**
     * The RadioGroup when we display a Question Adapter
     */
    private RadioGroup mRadioGroup;

    /**
     * The dataObject to which this data extension adapter belongs
     */
    private DataObject mDataObject;
    /**
     * Set true if thumb picture align right.
     */
    private boolean mAlignThumbRight;

    /**
     * The constructor
     *
     * @param activity The activity
     * @param c        The cursor
     * @param style    The style
     */
    public DataExtensionAdapter(FragmentActivity activity, Cursor c, String header, DetailsDisplay.IStyle style, boolean showDataObj, String GAPageUri,
                                String key, JSONObject options, DataObject dataObj) {
        // Passes no cursor flags; every field below is set before initLayoutResId runs, because
        // the layout choice reads mStyle, mShowDataObj and mAlignThumbRight.
        super(activity, c, null);

        this.mHeader = header;
        this.mStyle = style;
        this.mShowDataObj = showDataObj;
        this.mGAPageUri = GAPageUri;
        this.mActivity = activity;
        this.mKey = key;
        this.mOptions = options;
        this.mDataObject = dataObj;

        if (options != null) {
            //If it does not have the key thumb_right, boolean val will be false.
            mAlignThumbRight = options.optBoolean("thumb_right", false);
        }

        // Runs once here with mIsEditMode still false, so the edit layouts are only picked when
        // switchToEditMode calls this again.
        initLayoutResId();
    }

    /**
     * Initialize the mLayoutResId variable to know which  layout to use.
     */
    private void initLayoutResId() {
        // The order of checks decides which layout wins. The four special styles come first, then
        // edit mode, then showing the data object, then the right-aligned thumb. So a row that is
        // both in edit mode and set to thumb_right gets the edit layout.
        if (mStyle.equals(DetailsDisplay.EStyle.DESCRIPTION_SHOW_MORE)) {
            mLayoutResId = mIsEditMode ? R.layout.edit_description : R.layout.description_show_more;
        } else if (mStyle.equals(DetailsDisplay.EStyle.EMBEDDED_WEBSITE)) {
            mLayoutResId = R.layout.embedded_website;
        } else if (mStyle.equals(DetailsDisplay.EStyle.QUESTION)) {
            mLayoutResId = R.layout.details_question;
        } else if (mStyle.equals(DetailsDisplay.EStyle.TOUR_STOP_ACTION)) {
            mLayoutResId = R.layout.section_tour_action;
        } else if (mIsEditMode) {
            mLayoutResId = R.layout.edit_row_2lines_inverted;
        } else if (mShowDataObj) {
            mLayoutResId = R.layout.row_3lines_inverted;
        } else if (mAlignThumbRight) {
            mLayoutResId = R.layout.row_2lines_thumb_right;
        } else {
            mLayoutResId = R.layout.row_2lines;
        }
    }

    @Override
    protected int getLayoutResId(Cursor cursor) {
        return mLayoutResId;
    }

    @Override
    protected boolean isEditMode() {
        return mIsEditMode;
    }

    @Override
    public void bindView(View v, Context context, Cursor cursor) {
        super.bindView(v, context, cursor);

        // Columns: 1 value, 2 title, 3 subtitle, 4 link, 5 picture url, 6 short table name, 7 serial of the referenced item
        String value = cursor.getString(1);
        String title = cursor.getString(2);
        String subtitle = cursor.getString(3);
        String link = cursor.getString(4);
        String pictureUrl = cursor.getString(5);
        String tableName = cursor.getString(6);
        long serialRef = cursor.getLong(7);

        if (mStyle.equals(DetailsDisplay.EStyle.DESCRIPTION_SHOW_MORE)) {
            // We show specific view for DESCRIPTION_SHOW_MORE
            if (TextUtils.isEmpty(value) && !mIsEditMode) { //If field is empty, content layout is hidden.
                // Sets the height to zero instead of setting the view GONE. This keeps the row in
                // the list but collapses its content when there is no description outside edit
                // mode.
                getViewHolder(v).getView(R.id.content_layout).getLayoutParams().height = 0;
            } else { // We have a value to show, or we are in Edit mode
                // A recycled row collapsed above gets its height back.
                getViewHolder(v).getView(R.id.content_layout).getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                TextView descriptionTV = (TextView) v.findViewById(R.id.descriptionText);
                if (mIsEditMode) {
                    // In edit mode the description field becomes the title view, so getTitleTV
                    // hands callers the editable description text.
                    mTitleTV = descriptionTV;
                    descriptionTV.setText(value);
                } else {
                    ViewUtil.populateDescriptionShowMoreView(v, value);
                    descriptionTV.setTextColor(ContextCompat.getColor(context, R.color.details_description_row_title_textColor));

                    // Background row
                    Drawable background = Theme.getDrawableSelector(context, R.drawable.details_row_bg);
                    View contentView = getContentLayout(v);
                    Reflect.setViewBackgroundDrawable(contentView, background);
                }
            }
        } else if (mStyle.equals(DetailsDisplay.EStyle.DOCUMENTS)) {
            populateDocument(v, value, serialRef);
        } else if (mStyle.equals(DetailsDisplay.EStyle.FEEDBACK)) {
            populateFeedback(v, value);
        } else if (mStyle.equals(DetailsDisplay.EStyle.QUESTION)) {
            populateQuestion(v, value);
        } else if (mStyle.equals(DetailsDisplay.EStyle.EMBEDDED_WEBSITE)) {
            populateEmbeddedWebsite(v, value);
        } else if (mStyle.equals(DetailsDisplay.EStyle.TOUR_STOP_ACTION)) {
            populateTourStopAction(v, link);
        } else {

            // Title fallback chain, used outside edit mode: cursor title, then the "title_txt"
            // option, then a semantic chosen by style and table, then the raw value. In edit mode
            // only the last step applies.
            if (TextUtils.isEmpty(title) && mOptions != null && !mIsEditMode) {

                title = mOptions.optString("title_txt");
            }

            // Display a semantic if the title is still empty
            if (TextUtils.isEmpty(title) && !mIsEditMode) {
                title = getTitleFromSemantics(tableName);
            }

            if (TextUtils.isEmpty(title)) {
                title = value;
            }

            // When no title can be found outside edit mode, the row is left unpopulated. mTitleTV
            // keeps whatever view the last populated row set.
            if (!TextUtils.isEmpty(title) || mIsEditMode) {

                // Title
                mTitleTV = (TextView) v.findViewById(R.id.title);
                mTitleTV.setText(title);
                // Subtitle
                TextView subtitleTV = (TextView) v.findViewById(R.id.subtitle);

                // Show/Hide subtitle
                if (TextUtils.isEmpty(subtitle)) {
                    // optString returns an empty string when "subtitle_txt" is absent, so the
                    // subtitle still ends up hidden.
                    if (mOptions != null) {
                        subtitle = mOptions.optString("subtitle_txt");
                    }
                }

                if (!TextUtils.isEmpty(subtitle)) {
                    ViewUtil.setDescriptionText(subtitle, subtitleTV);
                    subtitleTV.setVisibility(View.VISIBLE);
                } else {
                    subtitleTV.setVisibility(View.GONE);
                }

                // Thumbnail
                ImageView imageView = (ImageView) v.findViewById(R.id.thumbnail);

                // Default icon
                Drawable iconDrawable = null;

                // Special icon provided
                if (mOptions != null && mOptions.has("thumb-android")) {
                    String iconResourceName = mOptions.optString("thumb-android");
                    // An icon named in "thumb-android" takes priority over the style icon. If it
                    // cannot be resolved, the style icon is used next.
                    iconDrawable = Theme.getDrawable(iconResourceName, true);
                }

                // Either try next default icon, at last show nothing
                if (iconDrawable == null) {
                    iconDrawable = getIconDrawable(context);
                }

                // The thumbnail is hidden only when there is neither an icon nor a picture URL.
                // Otherwise the icon serves as the placeholder while the picture loads.
                if (iconDrawable == null && TextUtils.isEmpty(pictureUrl)) {
                    imageView.setVisibility(View.GONE);
                } else {
                    imageView.setVisibility(View.VISIBLE);
                    ImageUtil.PopulateImageView.with(imageView, pictureUrl)
                            .placeholder(iconDrawable).run();
                }

                if (TextUtils.isEmpty(link)) {
                    // With no explicit link, the value itself is the click target, for example an
                    // email address or phone number stored as the value.
                    link = value;
                }

                // Click listener
                setOnClickListener(v, link, title);

                // Edit Mode
                if (mOptions != null && mIsEditMode && mTitleTV != null) {
                    if (mOptions.has("placeholder")) {
                        mTitleTV.setHint(mOptions.optString("placeholder"));
                    }

                    if (mOptions.has("default_value")) {
                        // The default value is filled in only when the field gains focus while
                        // empty. Text the user has typed is never overwritten.
                        mTitleTV.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View v, boolean hasFocus) {
                                // The focused field gets the default, not the last bound row's.
                                if (hasFocus && TextUtils.isEmpty(((TextView) v).getText())) {
                                    ((TextView) v).setText(mOptions.optString("default_value"));
                                }
                            }
                        });
                    }
                }

                if (mShowDataObj) {
                    TextView subTitle2 = (TextView) v.findViewById(R.id.subtitle2);
                    DataObject dataObject = null;
                    // Only the short table names "e" and "et" produce a second subtitle. Any other
                    // table leaves subtitle2 in its layout's default state.
                    switch (tableName) {
                        case "e":
                            dataObject = new Event(serialRef);
                            break;
                        case "et":
                            dataObject = new Index(serialRef);
                            break;
                    }

                    if (dataObject != null) {
                        subTitle2.setText(dataObject.name().toUpperCase());
                        subTitle2.setVisibility(View.VISIBLE);
                    }
                }
            }

            // Runs for every generic-style row, including rows whose title was empty, so
            // non-action styles never take clicks.
            setViewClickable(v);
        }
    }

    /**
     * Set the view clickable depending on styles.
     *
     * @param v The view
     */
    protected void setViewClickable(View v) {
        boolean isClickable = false;
        for (DetailsDisplay.IStyle clickableStyle : mClickableStyles) {
            // Compares by identity, so the style must be the same constant instance listed in
            // mClickableStyles. DEEP_LINK_FIX is not listed, so its rows are made non-clickable
            // here even though performClick handles that style.
            if (clickableStyle == mStyle) {
                isClickable = true;
                break;
            }
        }

        // This only ever turns clicking off. Clickable styles keep whatever state the view already
        // had, which setOnClickListener has made clickable.
        if (!isClickable) {
            v.setClickable(false);
        }
    }

    /**
     * Return the title from the semantics, using the table full name derived from the table short name.
     *
     * @param short_table_name The table short name
     * @return The title of the semantic found for this DataExtension.
     */
    private String getTitleFromSemantics(final String short_table_name) {
        String title = null;
        String full_table_name;

        // Get full table name from short table name
        switch (short_table_name) {
            case "e":
                full_table_name = "event";
                break;
            case "et":
                full_table_name = "event_type";
                break;
            case "v":
                full_table_name = "venue";
                break;
            case "a":
                full_table_name = "attendee";
                break;
            default:
                full_table_name = "event";
                break;
        }


        // Get title from style
        if (mStyle.equals(DetailsDisplay.EStyle.ACTION_FACEBOOK)) {
            title = SEMANTICS.detailTableActionViewFacebook(full_table_name);
        } else if (mStyle.equals(DetailsDisplay.EStyle.ACTION_TWITTER)) {
            title = SEMANTICS.detailTableActionViewTwitter(full_table_name);
        } else if (mStyle.equals(DetailsDisplay.EStyle.ACTION_LINKEDIN)) {
            title = SEMANTICS.detailTableActionViewLinkedin(full_table_name);
        } else if (mStyle.equals(DetailsDisplay.EStyle.ACTION_EMAIL)) {
            title = SEMANTICS.detailTableActionExchangeEmail(full_table_name);
        } else if (mStyle.equals(DetailsDisplay.EStyle.ACTION_PHONE)) {
            title = SEMANTICS.detailTableActionCall(full_table_name);
        } else if (mStyle.equals(DetailsDisplay.EStyle.ACTION_WEB) ||
                mStyle.equals(DetailsDisplay.EStyle.LINK_REPLACE)) {
            title = SEMANTICS.detailTableActionVisitWebsite(full_table_name);
        } else if (mStyle.equals(DetailsDisplay.EStyle.MUSIC)) {
            title = SEMANTICS.detailTableActionPlayMusic(full_table_name);
        } else if (mStyle.equals(DetailsDisplay.EStyle.GOOGLE_PLAY)) {
            title = SEMANTICS.detailTableActionGooglePlay(full_table_name);
        } else if (mStyle.equals(DetailsDisplay.EStyle.VIDEO)) {
            title = SEMANTICS.detailTableActionWatchVideo(full_table_name);
        } else if (mStyle.equals(DetailsDisplay.EStyle.FLICKR_GROUP) ||
                mStyle.equals(DetailsDisplay.EStyle.FLICKR_SET)) {
            title = SEMANTICS.flickrTitle();
        }

        return title;
    }

    /**
     * Set the on click listener to the view.
     *
     * @param v     the View
     * @param link  the link
     * @param title the title
     */
    private void setOnClickListener(View v, final String link, final String title) {
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                boolean needsLoginDone = false;
                if (mOptions != null && mOptions.optBoolean("needs_login", false)) {
                    // Login is checked first. If it starts, badge activation is deferred to the
                    // login callback, so the user never gets both prompts at once.
                    needsLoginDone = checkIfNeedsLogin(link, title) ||
                            checkIfNeedsBadgeActivation(link, title);
                }

                // When a login or badge flow was started, the click is not performed now. It is
                // replayed from that flow's success callback instead.
                if (!needsLoginDone) {
                    performClick(link, title);
                }
            }
        });
    }

    /**
     * Check if user needs to login before to trigger the action.
     *
     * @return boolean If true, the login was started and the action is deferred, else nothing.
     */
    private boolean checkIfNeedsLogin(final String link, final String title) {
        boolean executed = false;
        // Returns true only when a login flow was started. On failure or cancel the action is
        // simply dropped.
        if (!AttendeeApi.getInstance().isLoggedIn()) {
            executed = true;
            // User has to first login before to trigger the action of this DataExtension.
            AttendeeApi.getInstance().login(mActivity, new AttendeeApi.OnAttendeeActivatedListener() {
                @Override
                public void onAttendeeActivated(boolean profileJustCreated) {
                    // The login callback may arrive off the main thread, so the badge check and
                    // the click are posted to the UI thread.
                    Util.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!checkIfNeedsBadgeActivation(link, title)) {
                                performClick(link, title);
                            }
                        }
                    });
                }

                @Override
                public void onFail() {
                    //Nothing
                }

                @Override
                public void onCancel() {
                    //Nothing
                }
            });
        }
        return executed;
    }

    /**
     * Check if user needs to activate his badge before triggering the action.
     *
     * @param link  the link
     * @param title the title
     * @return boolean
     */
    private boolean checkIfNeedsBadgeActivation(final String link, final String title) {
        boolean executed = false;
        //Check if user needs to activate his badge before triggering the action.
        if (AttendeeApi.getInstance().needsBadgeActivation()) {
            executed = true;
            AttendeeApi.getInstance().activateBadge(mActivity, new OnFinishListener() {
                @Override
                public void onFinish(Boolean success) {
                    // A null or false result is treated as failure, and the original action is
                    // dropped.
                    if (success != null && success) {
                        Util.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                performClick(link, title);
                            }
                        });
                    }
                }
            });
        }
        return executed;
    }

    /**
     * Perform the click action.
     *
     * @param link  the link
     * @param title the title
     */
    private void performClick(final String link, final String title) {
        // An empty link makes the click a no-op, with no analytics or game action sent.
        if (!TextUtils.isEmpty(link)) {
            Product.getInstance().getAnalyticsManager()
                    .onAnalyticEvent(new GenericAnalyticEvent(mGAPageUri, "Clicked", title));

            if (mStyle.equals(DetailsDisplay.EStyle.ACTION_EMAIL)) {
                Util.email(mActivity, link.startsWith("mailto:") ? link : "mailto:" + link);
                GameApi.getInstance().triggerActionWithDataExt(GameActionType.DETAIL_EMAIL, mDataObject, link);
            } else if (mStyle.equals(DetailsDisplay.EStyle.ACTION_PHONE)) {
                Util.dial_intent(mActivity, link, null);
                GameApi.getInstance().triggerActionWithDataExt(GameActionType.DETAIL_PHONE, mDataObject, link);
            } else if (mStyle.equals(DetailsDisplay.EStyle.VIDEO)) {
                EventObj.quickPlayVideo(mActivity, link);
            } else if (mStyle.equals(DetailsDisplay.EStyle.MUSIC)) {
                EventObj.playMusicLink(mActivity, link);
                GameApi.getInstance().triggerActionWithDataExt(GameActionType.DETAIL_AUDIO, mDataObject, link);
            } else if (mStyle.equals(DetailsDisplay.EStyle.GOOGLE_PLAY)) {
                EventObj.playGooglePlayLink(mContext, link);
            } else if (mStyle.equals(DetailsDisplay.EStyle.FLICKR_GROUP)) {
                // The Flickr viewer is loaded by class name at run time, so this class has no
                // compile-time dependency on it.
                String className = "com.selbero.flickr.view.FlickrPreview_Activity";
                Intent intent = new Intent(mContext, Util.getClassFromString(className));
                intent.putExtra("EXTRA_INTENT_GROUP_ID", link);
                mContext.startActivity(intent);
            } else if (mStyle.equals(DetailsDisplay.EStyle.FLICKR_SET)) {
                String className = "com.selbero.flickr.view.FlickrPreview_Activity";
                Intent intent = new Intent(mContext, Util.getClassFromString(className));
                intent.putExtra("EXTRA_INTENT_SET_ID", link);
                mContext.startActivity(intent);
            } else if (mStyle.equals(DetailsDisplay.EStyle.DEEP_LINK)
                    || mStyle.equals(DetailsDisplay.EStyle.DEEP_LINK_FIX)
                    || mStyle.equals(DetailsDisplay.EStyle.OPEN_EXTERNAL_ANDROID)) {

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                PackageManager packageManager = mContext.getPackageManager();
                List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
                // Checks that some activity can handle the URI before starting it. Otherwise
                // startActivity would throw ActivityNotFoundException.
                boolean isIntentSafe = list.size() > 0;

                String packageName = null;

                // The package name is read only when nothing can handle the link. If
                // "android_package_name" is absent, optString yields an empty string.
                if (!isIntentSafe && mOptions != null) {
                    packageName = mOptions.optString("android_package_name");
                }

                if (isIntentSafe) {
                    mContext.startActivity(intent);
                } else {
                    Util.openInMarket(mContext, packageName);
                }
            } else if (mStyle.equals(DetailsDisplay.EStyle.ACTION_WEB)
                    || mStyle.equals(DetailsDisplay.EStyle.LINK_REPLACE)
                    || mStyle.equals(DetailsDisplay.EStyle.ACTION_TWITTER)
                    || mStyle.equals(DetailsDisplay.EStyle.ACTION_FACEBOOK)
                    || mStyle.equals(DetailsDisplay.EStyle.ACTION_LINKEDIN)) {

                String finalLink = link;
                // Object field values and auth tokens are substituted only for LINK_REPLACE links.
                // Other web styles open the link exactly as stored.
                if (mStyle.equals(DetailsDisplay.EStyle.LINK_REPLACE)) {
                    // Replace value in url
                    finalLink = replaceInLink(finalLink);
                }
                if (mStyle.equals(DetailsDisplay.EStyle.ACTION_TWITTER)
                        && !finalLink.startsWith("http://")
                        && !finalLink.startsWith("https://")) {

                    finalLink = "http://mobile.twitter.com/" + finalLink;
                }

                // Open the website
                Util.OpenWebSite.with(mActivity, finalLink)
                        .setTitle(title)
                        .open();
                // The game action records the final URL after any substitution or prefix, not the
                // stored link.
                GameApi.getInstance().triggerActionWithDataExt(GameActionType.DETAIL_WEBSITE, mDataObject, finalLink);
            }
        }
    }

    /**
     * Replace values in a link
     *
     * @param link the link containing values to replace
     * @return the new link that replaced the old link
     */
    private String replaceInLink(String link) {

        // Replace object fields in link
        if (mDataObject != null) {
            // Trim to apply to format object values
            Map<String, String> trim = null;
            if (mOptions != null && mOptions.has("trim")) {
                trim = Util.jsonObjectToMapOfStrings(mOptions.optJSONObject("trim"));
            }
            // With no data object, field substitution is skipped, but the auth replacement below
            // still runs.
            link = mDataObject.formatObjectValues(mContext, link, trim, false);
        }

        // Replace auth
        return Product.getInstance().getUrlAuthReplacer().replaceInUrl(mContext, link);
    }

    /**
     * Return the drawable associated to the style of the data extension.
     *
     * @param context the Context
     * @return Drawable
     */
    private Drawable getIconDrawable(Context context) {
        // Styles without an icon return null. The caller then hides the thumbnail unless a picture
        // URL is present.
        Drawable drawable = null;
        if (mStyle.equals(DetailsDisplay.EStyle.VIDEO)) {
            drawable = Theme.DrawableBuilder.with(context).res(R.drawable.ic_social_video).build();
        } else if (mStyle.equals(DetailsDisplay.EStyle.MUSIC) || mStyle.equals(DetailsDisplay.EStyle.GOOGLE_PLAY)) {
            drawable = Theme.DrawableBuilder.with(context).res(R.drawable.ic_social_music).build();
        } else if (mStyle.equals(DetailsDisplay.EStyle.ACTION_EMAIL)) {
            drawable = Theme.DrawableBuilder.with(context).res(R.drawable.ic_social_email).build();
        } else if (mStyle.equals(DetailsDisplay.EStyle.ACTION_PHONE)) {
            drawable = Theme.DrawableBuilder.with(context).res(R.drawable.ic_social_phone).build();
        } else if (mStyle.equals(DetailsDisplay.EStyle.ACTION_FACEBOOK)) {
            drawable = Theme.DrawableBuilder.with(context).res(R.drawable.ic_social_facebook).build();
        } else if (mStyle.equals(DetailsDisplay.EStyle.ACTION_TWITTER)) {
            drawable = Theme.DrawableBuilder.with(context).res(R.drawable.ic_social_twitter).build();
        } else if (mStyle.equals(DetailsDisplay.EStyle.ACTION_LINKEDIN)) {
            drawable = Theme.DrawableBuilder.with(context).res(R.drawable.ic_social_linkedin).build();
        } else if (mStyle.equals(DetailsDisplay.EStyle.ACTION_WEB)
                || mStyle.equals(DetailsDisplay.EStyle.LINK_REPLACE)
                || mStyle.equals(DetailsDisplay.EStyle.DEEP_LINK)
                || mStyle.equals(DetailsDisplay.EStyle.DEEP_LINK_FIX)) {
            drawable = Theme.DrawableBuilder.with(context).res(R.drawable.ic_social_website).build();
        } else if (mStyle.equals(DetailsDisplay.EStyle.FLICKR_GROUP)
                || mStyle.equals(DetailsDisplay.EStyle.FLICKR_SET)) {
            drawable = Theme.DrawableBuilder.with(context).res(R.drawable.ic_social_flickr).build();
        }

        return drawable;
    }

    /**
     * Return the count of the adapter
     */
    @Override
    public int getCount() {
        int count = super.getCount();
        // An empty document list shows one placeholder row instead of nothing, but only when the
        // config enables it.
        if (displayNoDocument()) {
            count = 1;
        }

        return count;
    }

    /**
     * Return the view of the row
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = null;
        if (displayNoDocument()) {
            // The placeholder row is inflated fresh and never recycled from convertView, because
            // the cursor has no row to bind.
            v = newView(mContext, getCursor(), parent);
            populateNoDocumentAvailable(v);
        } else {
            v = super.getView(position, convertView, parent);
        }
        return v;
    }

    /**
     * Indicates if we should display no document or not.
     *
     * @return boolean
     */
    private boolean displayNoDocument() {
        // Checks super.getCount() and not this.getCount(), because this getCount calls back into
        // this method and would recurse. A null cursor means no data is loaded yet, so no
        // placeholder is shown.
        return mStyle.equals(DetailsDisplay.EStyle.DOCUMENTS)
                && getCursor() != null
                && super.getCount() == 0
                && CONFIG.documentShowNoDoc();
    }

    /**
     * No document available view. Populates a row to say that no document is available.
     */
    private void populateNoDocumentAvailable(View v) {
        TextView titleTV = (TextView) v.findViewById(R.id.title);
        ViewUtil.setTvTextRes(titleTV, R.string.eventdetail_doc_unavailable, mContext);
        v.findViewById(R.id.subtitle).setVisibility(View.GONE);
        v.findViewById(R.id.thumbnail).setVisibility(View.GONE);
        // The click listener is cleared because a recycled row may still carry a download listener
        // from an earlier binding.
        v.setOnClickListener(null);
        v.setClickable(false);
    }

    /**
     * Populate a row for documents.
     * Use the document manager to get document details.
     *
     * @param v         The View to populate.
     * @param value     The value of the object, {@see Doc}
     * @param serialRef The serial number of the Item
     */
    private void populateDocument(View v, String value, long serialRef) {
        final Doc doc = Product.getInstance().getDocumentManager().getDoc(value);

        // A value with no matching document shows the "unavailable" text in this row instead of a
        // broken entry.
        if (doc == null) {

            populateNoDocumentAvailable(v);
        } else {
            // Title
            TextView titleTV = (TextView) v.findViewById(R.id.title);
            titleTV.setText(doc.getName());

            // Size
            String size = doc.getSize();
            if (!TextUtils.isEmpty(size)) {
                TextView subtitleTV = (TextView) v.findViewById(R.id.subtitle);
                subtitleTV.setText(size);
                subtitleTV.setVisibility(View.VISIBLE);
            } else {
                v.findViewById(R.id.subtitle).setVisibility(View.GONE);
            }

            // Icon
            v.findViewById(R.id.thumbnail).setVisibility(View.VISIBLE);

            final String eventOriginalSerial = Event.getOriginalSerial_from_serial(serialRef);

            // The download-completed icon is shown only when the document is already in the local
            // cache for this project and event.
            if (Product.getInstance().getDocumentManager().exists(mContext,
                    CachePidTable.getInstance(mContext).getOriginalCodeFromPid(Model.getPid()), eventOriginalSerial, doc)) {

                ((ImageView) v.findViewById(R.id.thumbnail)).setImageResource(R.drawable.ic_download_completed);
            } else {
                ((ImageView) v.findViewById(R.id.thumbnail)).setImageResource(R.drawable.ic_download);
            }

            // Click
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    GameApi.getInstance().triggerActionWithDataExt(GameActionType.DETAIL_DOCUMENT, mDataObject, doc.getUrl());
                    // Disables the row until the download callback re-enables it, so repeated taps
                    // do not start parallel downloads.
                    v.setClickable(false);

                    // Not cancelable, and the search key is ignored, so the dialog stays up until
                    // the download callback dismisses it.
                    final ProgressDialog progressDialog = new ProgressDialog(mActivity) {
                        @Override
                        public boolean onSearchRequested() {
                            return false;
                        }
                    };
                    progressDialog.setTitle(R.string.eventdetail_doc_loading);
                    progressDialog.setCancelable(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.show();

                    Product.getInstance().getDocumentManager().run(mActivity,
                            CachePidTable.getInstance(mContext).getOriginalCodeFromPid(Model.getPid()),
                            eventOriginalSerial, doc,

                            new FileCache.Listener() {
                                @Override
                                public void resourceLoaded(String uri, final File fileDownloaded, final String errorMsg, boolean newThread) {
                                    // Android mContext no long alive when activity is destroyed
                                    if (mContext != null) {

                                        // The download may finish on a worker thread. The dialog
                                        // and views must be touched on the UI thread.
                                        Util.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                progressDialog.dismiss();
                                                v.setClickable(true);

                                                // A null file means the load failed, and errorMsg is
                                                // handed to the document manager to report.
                                                if (fileDownloaded != null) {
                                                    Product.getInstance().getAnalyticsManager().onAnalyticEvent(new GenericAnalyticEvent(mGAPageUri, "Open Doc", doc.getName()));
                                                    Util.openPdf(mContext, fileDownloaded);
                                                    ((ImageView) v.findViewById(R.id.thumbnail)).setImageResource(R.drawable.ic_download_completed);
                                                } else {
                                                    Product.getInstance().getDocumentManager().onResourceLoadError(mActivity, errorMsg);
                                                }
                                            }
                                        });
                                    }
                                }


                                // Progress show
                            }, new OnProgressListener() {
                                @Override
                                public void onProgressChange(final long progressSize, final long totalSize) {
                                    Util.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Progress is shown as a percentage. For example, 250
                                            // of 1000 bytes gives 25. A zero totalSize would make
                                            // this divide by zero and throw.
                                            progressDialog.setMax(100);
                                            progressDialog.setProgress((int) ((100 * progressSize) / totalSize));
                                        }
                                    });
                                }
                            });
                }
            });
        }
    }

    /**
     * Return the key of this DataExtensionAdapter.
     *
     * @return The key.
     */
    public String getKey() {
        return mKey;
    }

    /**
     * Return the TextView which has the title text for this DataExtension.
     *
     * @return the TextView.
     */
    public TextView getTitleTV() {
        return mTitleTV;
    }

    /**
     * Get the item header. This is a string displayed above the item in form mode only.
     *
     * @return The Header.
     */
    public String getHeader() {
        return mHeader;
    }

    /**
     * Switch the DataExtensionAdapter to edit mode.
     */
    public void switchToEditMode() {
        // The layout is recomputed, but only newly inflated views use it. Rows already created
        // keep their old layout.
        mIsEditMode = true;
        initLayoutResId();
    }

    /**
     * Populate view with FeedbackDisplayManager.
     *
     * @param view
     * @param propertyValue
     */
    private void populateFeedback(View view, String propertyValue) {
        // Only a FeedbackViewGroup row is populated. The value must parse as an integer, or
        // Integer.valueOf throws NumberFormatException.
        if (view instanceof FeedbackViewGroup) {
            FeedbackViewGroup feedbackVG = (FeedbackViewGroup) view;
            final int propertyId = Integer.valueOf(propertyValue);

            feedbackVG.initDataSet(mDataObject, propertyId);
        }
    }

    /**
     * Populate view with the details question.
     *
     * @param view  The row to populate.
     * @param value The value of the DataObject, empty if not chosen the answer.
     */
    private void populateQuestion(View view, String value) {

        // The group is kept so callers can read the chosen answer. Each bind keeps only the last
        // question row's group.
        mRadioGroup = (RadioGroup) view.findViewById(R.id.answers_radio_group);

        try {
            TextView titleTV = (TextView) view.findViewById(R.id.title);
            // getString and getJSONArray throw when "title_txt" or "answers" is missing. The catch
            // below then logs and leaves the row partly filled. A null mOptions is not caught.
            String title = mOptions.getString("title_txt");
            titleTV.setText(title);
            setTitleTextColor(titleTV, mContext);

            JSONArray answers = mOptions.getJSONArray("answers");

            int answerSelected = -1;

            //Check if we already have an answer.
            if (!TextUtils.isEmpty(value)) {
                // With duplicate answers, the last matching index wins, because the loop does not
                // break.
                for (int i = 0; i < answers.length(); i++) {
                    if (answers.getString(i).equals(value)) {
                        answerSelected = i;
                    }
                }
            }


            int margin = Util.dpToPixel(10);
            RadioGroup.LayoutParams lps = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);
            lps.setMargins(margin, margin, margin, 0);

            // The group is cleared first, so rebinding a recycled view does not add another set.
            mRadioGroup.removeAllViews();
            for (int i = 0; i < answers.length(); i++) {

                String answer = answers.getString(i);
                AzimovRadioButton radioButton;
                if (mIsDarkTheme) {
                    //If we are in dark theme, we have to force the dark theme for these radio buttons.
                    radioButton = new AzimovRadioButton(new ContextThemeWrapper(mContext, R.style.Theme_AzimovTheme));
                } else {
                    radioButton = new AzimovRadioButton(mActivity);
                }
                ViewUtil.setId(radioButton);
                // The answer index is kept on each button because ids are generated and do not map
                // back to positions.
                radioButton.setTag(R.id.tag_answer_index, i);
                radioButton.setText(answer);
                // Answers are read-only outside edit mode but still show the saved choice.
                radioButton.setEnabled(mIsEditMode);
                setTitleTextColor(radioButton, mContext);

                mRadioGroup.addView(radioButton, lps);
                //Set the selector from DataExtensionAdapter.
                radioButton.setButtonDrawable(R.drawable.btn_radio);

                // Checked after addView, because RadioGroup only enforces a single checked button
                // among its children.
                if (answerSelected >= 0 && answerSelected == i) {
                    radioButton.setChecked(true);
                }
            }

        } catch (JSONException e) {
            Log.e(TAG, "Error while parsing a question JSON options", e);
        }
    }

    /**
     * Return the RadioGroup which has the answers for a question.
     *
     * @return The RadioGroup.
     */
    public RadioGroup getRadioGroup() {
        return mRadioGroup;
    }

    /**
     * Populate an embedded website.
     *
     * @param view The main view.
     * @param url  The url of the website to print.
     */
    private void populateEmbeddedWebsite(final View view, String url) {
        final WebView webView = (WebView) view.findViewById(R.id.webview);

        // The URL gets the same field and auth substitution as LINK_REPLACE links.
        url = replaceInLink(url);

        // The page is requested before the client and settings below are applied. Those settings
        // only affect it if they take hold before loading proceeds.
        webView.loadUrl(url);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links are followed inside this WebView rather than opened in an external
                // browser.
                view.loadUrl(url);
                return true;
            }
        });

        String userAgentString = CONFIG.USERAGENT();
        if (!TextUtils.isEmpty(userAgentString)) {
            webView.getSettings().setUserAgentString(userAgentString);
        }

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(CONFIG.webviewEnableViewport());

        // When offline, cached copies are used even if they are stale, so a page seen before can
        // still display.
        if (NetworkUtil.isInternetConnected()) {
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }

        // The "height" option is in dp. A missing option gives 0, which collapses the web view.
        // mOptions must be non-null here.
        int height = Util.dpToPixel(mOptions.optInt("height"));

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
        view.findViewById(R.id.content_layout).setLayoutParams(layoutParams);

    }

    /**
     * Populates action button view and sends intent to play audio file.
     *
     * @param view
     * @param link
     */
    private void populateTourStopAction(View view, final String link) {
        if (view != null) {
            Button bnAction = (Button) view.findViewById(R.id.btn_action);
            Drawable background = Theme.DrawableBuilder.with(bnAction.getContext()).res(R.color.audiotour_stop_action_bgColor).build();
            if (background != null) {
                Reflect.setViewBackgroundDrawable(bnAction, background);
            }
            bnAction.setText(SEMANTICS.audioTourStopActionPlayAudio());
            bnAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The link is captured at bind time. A null or empty one does nothing.
                    if (!TextUtils.isEmpty(link)) {
                        // The subtitle is the name of the parent tour when the data object is a Venue
                        String parentTourName = "";
                        if (mDataObject instanceof Venue) {
                            long parentSerial = ((Venue) mDataObject).parent_ref();
                            // -1 marks a venue with no parent, so no tour name is looked up and
                            // the subtitle stays empty.
                            if (parentSerial != -1) {
                                parentTourName = new Venue(parentSerial).name();
                            }
                        }

                        // Assumes mDataObject is non-null. Its name and picture serve as the
                        // player's title and thumbnail.
                        TourAudioServiceLaunchData audioData = new TourAudioServiceLaunchData.Builder(Uri.parse(link),
                                mDataObject.name(), mDataObject)
                                .setSubtitle(parentTourName)
                                .setThumbnailUrl(mDataObject.picture_url())
                                .setContentNav(new Nav(mDataObject))
                                .build();
                        Product.getInstance().getAudioServiceManager().startAudioService(audioData);
                    }
                }
            });
        }
    }

    /**
     * Returns the DataObject associated with DataExtensionAdapter.
     *
     * @return the DataObject
     */
    protected DataObject getDataObject() {
        return mDataObject;
    }
}
