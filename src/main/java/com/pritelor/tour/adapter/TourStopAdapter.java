/*
 * Binds each cursor row, whose first column is a venue serial, to a two-line row with thumbnail
 * and status. bindView loads the venue, uses its parent reference as the tour serial to fetch the
 * stop's progress, and hides disabled stops. It then fills thumbnail, text and status through
 * protected methods that subclasses can override.
 */
package com.pritelor.tour.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritelor.config.SEMANTICS;
import com.pritelor.tour.TourStatus;
import com.pritelor.tour.model.TourStopProgress;
import com.pritelor.tour.model.TourStopProgressDAO;
import com.selbero.azimov.R;
import com.selbero.azimov.adapter.RowAdapter;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.model.VenueCategory;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.ViewUtil;
import com.selbero.azimov.view.ViewHolder;

/**
 * Adapter for Tour Stops
 */
public class TourStopAdapter extends RowAdapter {

    /**
     * Looks up progress by venue and tour serial for every bound row.
     */
    private TourStopProgressDAO mTourStopProgressDAO;

    public TourStopAdapter(Context context, View.OnClickListener clickListener) {
        super(context, null, clickListener);
        mTourStopProgressDAO = new TourStopProgressDAO();
    }

    @Override
    protected int getLayoutResId(Cursor cursor) {
        return R.layout.row_2lines_status;
    }

    @Override
    public void bindView(View v, Context context, Cursor cursor) {
        super.bindView(v, context, cursor);
        ViewHolder holder = getViewHolder(v);

        // Favorites are never shown in this list.
        holder.getView(R.id.favorite).setVisibility(View.GONE);

        ImageView ivThumbnail = (ImageView) holder.getView(R.id.thumbnail);
        TextView tvTitle = (TextView) holder.getView(R.id.title);
        TextView tvSubtitle = (TextView) holder.getView(R.id.subtitle);
        TextView tvStatus = (TextView) holder.getView(R.id.status);

        // Column 0 must hold the venue serial.
        long venueSerial = cursor.getLong(0);
        Venue venue = new Venue(venueSerial);

        // A parent reference of -1 means no tour, so progress stays null and the row shows as
        // visible with no status.
        long tourSerial = venue.parent_ref();
        TourStopProgress tourStopProgress = null;
        if (tourSerial != -1L) {
            // if we have a tour ref - verify
            tourStopProgress = mTourStopProgressDAO.get(venueSerial, tourSerial);
        }

        // Hide row if the stop is NOT enabled
        if (tourStopProgress != null && !tourStopProgress.isEnabled()) {
            // Returning early skips setting the tag and content for a hidden row.
            v.setVisibility(View.GONE);
            return;
        }

        // Recycled views may still be GONE from a disabled stop, so visibility is reset for every
        // shown row.
        v.setVisibility(View.VISIBLE);
        setViewTag(v, venueSerial);

        populateThumbnail(context, venue, ivThumbnail);
        populateText(venue, tvTitle, tvSubtitle);
        populateStatus(tourStopProgress, tvStatus);
    }

    protected void populateThumbnail(Context context, Venue venue, ImageView ivThumbnail) {
        // setup thumbnail
        String venuePictureUrl = venue.picture_url();
        // A venue without its own picture uses its category's picture; the placeholder is passed
        // to the image loader either way.
        if (venuePictureUrl == null) {
            // fall back to venue category image
            int catId = venue.venueCategoryRef();
            VenueCategory venueCategory = new VenueCategory(catId);
            venuePictureUrl = venueCategory.picture_url();
        }
        ImageUtil.PopulateImageView
                .with(ivThumbnail, venuePictureUrl)
                .placeholder(ViewUtil.getPlaceholderDrawable(context, ViewUtil.PLACEHOLDER_TYPE.VENUE))
                .run();
        ivThumbnail.setVisibility(View.VISIBLE);
    }

    protected void populateText(Venue venue, TextView tvTitle, TextView tvSubtitle) {
        tvTitle.setText(venue.name());
        tvSubtitle.setText(venue.subtitle());
    }

    protected void populateStatus(TourStopProgress tourStopProgress, TextView tvStatus) {
        boolean showStatusText;
        // -1 and null are only defaults; they are read only when a status is shown, and then both
        // are set.
        int statusTextColor = -1;
        String statusText = null;

        // a stop without progress shows no status
        TourStatus status = tourStopProgress != null ? tourStopProgress.getStatus() : TourStatus.NOT_STARTED;
        switch (status) {
            case NOT_STARTED:
                showStatusText = false;
                break;
            case IN_PROGRESS:
                showStatusText = true;
                statusTextColor = R.color.audiotour_status_inprogress_textColor;
                statusText = SEMANTICS.audioTourStatusInProgress();
                break;
            case COMPLETE:
                showStatusText = true;
                statusTextColor = R.color.audiotour_status_completed_textColor;
                statusText = SEMANTICS.audioTourStatusCompleted();
                break;
            // Covers any status beyond the three listed by hiding the label.
            default:
                showStatusText = false;
                break;
        }

        if (showStatusText) {
            // The color comes through the theme; if none resolves, the label keeps the color the
            // recycled view already had.
            Integer color = Theme.GetColor.with(tvStatus.getContext()).res(statusTextColor).getColor();
            if (color != null) {
                tvStatus.setTextColor(color);
            }
            tvStatus.setText(statusText);
            tvStatus.setVisibility(View.VISIBLE);
        } else {
            // Hidden so a recycled row does not show a previous stop's status.
            tvStatus.setVisibility(View.GONE);
        }
    }

}
