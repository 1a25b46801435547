/*
 * Builds the header view of a detail page from mDataObject and keeps its picture ImageView so
 * later calls can change the image. initView inflates the layout and fills the title, the date and
 * subtitle, and the picture. onRefresh redraws those same parts on the kept mView before handing
 * on to the superclass. The picture dialog does not change the photo itself: it calls the page
 * fragment's onActivityResult with one of the three RESULT_ codes. setTempMainPicture and
 * clearMainPicture then let the page show an unsent bitmap or the placeholder.
 */
package com.selbero.azimov.pojo.sections;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritelor.config.CONFIG;
import com.selbero.azimov.R;
import com.selbero.azimov.fragments.DetailsView_Fragment;
import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.SectionUtil;
import com.selbero.azimov.util.ViewUtil;
import com.selbero.azimov.view.FavoriteView;

/**
 * Header of a detail page: picture and name of the data object, and an event's date and time,
 * subtitle and favorite toggle. On the signed-in attendee's own
 * page a tap on the picture offers to change it; the choice goes back to the page as the result
 * of request DetailsView_Fragment.REQUEST_PROFILE_PICTURE.
 */
public class HeaderSectionImpl extends DetailsSectionImpl {

    /**
     * Result codes handed to the page fragment as the resultCode of REQUEST_PROFILE_PICTURE, one
     * per option of the picture dialog.
     */
    public static final int RESULT_GALLERY = 24525;
    public static final int RESULT_CAMERA = 644;
    public static final int RESULT_REMOVE = 734;

    /**
     * Set in initView; it stays null before that, which is why setTempMainPicture and
     * clearMainPicture check it.
     */
    private ImageView mPictureIV;

    public HeaderSectionImpl(Cursor sectionInfo, DetailsView detailsView, DataObject dataObject) {
        super(sectionInfo, detailsView, dataObject);
    }

    @Override
    protected View initView(ViewGroup parent) {
        // Inflated with the parent only for its layout params and not attached to it; the returned
        // view becomes the section's view.
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.details_header, parent, false);
        final TextView titleTV = (TextView) view.findViewById(R.id.title);
        titleTV.setText(mDataObject.name());
        showDateAndSubtitle(view);
        mPictureIV = (ImageView) view.findViewById(R.id.thumbnail);
        // mPictureIV must be assigned before showMainPicture, which loads into it.
        showMainPicture();
        // Only events get a favorite toggle; for other objects favorite_view is left as the layout
        // defines it.
        if (mDataObject instanceof Event) {
            ((FavoriteView) view.findViewById(R.id.favorite_view)).initFavoriteViewWith(mDataObject, mDataObject.getType(),
                    getActivity(), CONFIG.enableFavoriteSeparatorForType(mDataObject.getType()));
        }

        // The picture is clickable only on the signed-in attendee's own page; on any other page a
        // tap does nothing.
        if (SectionUtil.isAttendeeSignedInUser(mDataObject)) {
            mPictureIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPictureOptions();
                }
            });
        }
        return view;
    }

    /** An event's date and time, as its schedule row shows them, and its subtitle. */
    private void showDateAndSubtitle(View view) {
        // For non-event objects the date and subtitle views are left as the layout has them.
        if (mDataObject instanceof Event) {
            // The stored time_start, time_stop and time_display strings go to
            // Event.getDateTimeFormatted, and ViewUtil.setTvText puts the result in the date view.
            ViewUtil.setTvText((TextView) view.findViewById(R.id.date), Event.getDateTimeFormatted(
                    mDataObject.getValue("time_start"), mDataObject.getValue("time_stop"), mDataObject.getValue("time_display")));
            ViewUtil.setTvText((TextView) view.findViewById(R.id.subtitle), mDataObject.getValue("subtitle"));
        }
    }

    private void showMainPicture() {
        // The big picture wins; a null or empty big URL falls back to the small one, so
        // picture_big_url "" with picture_url "a.jpg" loads "a.jpg".
        String url = mDataObject.picture_big_url();
        if (TextUtils.isEmpty(url)) {
            url = mDataObject.picture_url();
        }
        // The profile placeholder drawable is given to the loader as the image's placeholder.
        ImageUtil.PopulateImageView.with(mPictureIV, url)
                .placeholder(Theme.DrawableBuilder.with(mContext).res(R.drawable.profile_placeholder).build())
                .run();
    }

    private void showPictureOptions() {
        // getFragment() gives a reference whose get() can return null; without both the activity
        // and the fragment no dialog is shown.
        final FragmentActivity activity = getActivity();
        final Fragment fragment = mDetailsView.getFragment().get();
        if (activity == null || fragment == null) {
            return;
        }
        // Indexed by the tapped item's position, so this order must match
        // R.array.change_photo_options: item 0 gives RESULT_GALLERY, 1 RESULT_CAMERA, 2
        // RESULT_REMOVE.
        final int[] results = {RESULT_GALLERY, RESULT_CAMERA, RESULT_REMOVE};
        new AlertDialog.Builder(activity)
                .setTitle(R.string.change_photo_title)
                .setItems(R.array.change_photo_options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The choice arrives as if it were an activity result with null data; the
                        // fragment's handling of REQUEST_PROFILE_PICTURE decides what happens
                        // next.
                        fragment.onActivityResult(DetailsView_Fragment.REQUEST_PROFILE_PICTURE, results[which], null);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Show a picture that is not uploaded yet
     */
    public void setTempMainPicture(Bitmap bitmap) {
        // Does nothing before initView has run or when the bitmap is null.
        if (mPictureIV != null && bitmap != null) {
            mPictureIV.setImageBitmap(bitmap);
        }
    }

    /**
     * Show the placeholder instead of the picture
     */
    public void clearMainPicture() {
        // Before initView there is no image view, so nothing happens.
        if (mPictureIV != null) {
            mPictureIV.setImageDrawable(Theme.DrawableBuilder.with(mContext).res(R.drawable.profile_placeholder).build());
        }
    }

    @Override
    public void onRefresh() {
        // Before initView mView is null and only super.onRefresh runs; otherwise the name, date,
        // subtitle and picture are read again from mDataObject.
        if (mView != null) {
            ((TextView) mView.findViewById(R.id.title)).setText(mDataObject.name());
            showDateAndSubtitle(mView);
            showMainPicture();
        }
        super.onRefresh();
    }
}
