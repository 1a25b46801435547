/*
 * Binds one badge tile into a profile tile row. onBind runs the superclass bind, keeps the tile,
 * shows its badge background drawable and writes its count text. onRecycle drops the tile, so a
 * later updateBadge call changes nothing until the next bind.
 */
package com.selbero.azimov.viewholders;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.ProfileTile;
import com.selbero.azimov.model.tile.BadgeTile;

public class BadgeTileViewHolder extends ProfileTileViewHolder {

    public final static int layoutId = R.layout.my_profile_tile_with_badge;

    private final TextView mBadgeTv;
    private final ImageView mBadgeBgIv;
    private BadgeTile mBadgeTile;

    public BadgeTileViewHolder(
            FragmentActivity activity,
            View itemView) {
        super(activity, itemView);
        mBadgeTv = (TextView) itemView.findViewById(R.id.my_profile_tile_badge);
        mBadgeBgIv = (ImageView) itemView.findViewById(R.id.img_badge_background);
    }

    @Override
    public void onBind(ProfileTile profileTile) {
        super.onBind(profileTile);

        // The cast throws ClassCastException if the tile passed in is not a BadgeTile.
        mBadgeTile = (BadgeTile) profileTile;

        //reset the badge background for the newly bound tile
        mBadgeBgIv.setImageDrawable(mBadgeTile.getBadgeDrawable());

        //update badge view
        updateBadge();
    }

    @Override
    public void onRecycle() {
        super.onRecycle();
        mBadgeTile = null;
    }

    /**
     * Update badge view, depending on the mBadgeTile object
     */
    public void updateBadge() {
        // The tile is null before the first bind and after onRecycle; in those states the text
        // keeps its last value.
        if (mBadgeTile != null) {
            mBadgeTv.setText(mBadgeTile.getBadgeCount(Controller.getContext()));
        }
    }

}
