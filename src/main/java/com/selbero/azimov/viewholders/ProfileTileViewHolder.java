/*
 * Binds one ProfileTile to a RecyclerView row. The constructor looks up the title and icon views
 * once. onBind fills them from the tile, using the activity passed in, and onRecycle drops the
 * click listener.
 */
package com.selbero.azimov.viewholders;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.ProfileTile;

/**
 * A tile of the My Profile screen: icon and title; a tap runs the tile's action
 */
public class ProfileTileViewHolder extends RecyclerView.ViewHolder {

    private final FragmentActivity mActivity;
    private final TextView mTitleTV;
    private final ImageView mIconIV;

    public ProfileTileViewHolder(FragmentActivity activity, View itemView) {
        super(itemView);
        mActivity = activity;
        mTitleTV = (TextView) itemView.findViewById(R.id.title);
        mIconIV = (ImageView) itemView.findViewById(R.id.thumb);
    }

    public void onBind(final ProfileTile profileTile) {
        mTitleTV.setText(profileTile.getTitle(mActivity));
        mIconIV.setImageDrawable(profileTile.getIcon(mActivity));
        // The listener captures this tile, so each bind replaces the listener of the tile bound
        // before.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                profileTile.onClick(mActivity);
            }
        });
    }

    public void onRecycle() {
        // Clearing the listener stops a recycled row from running the last bound tile's action
        // before its next onBind.
        itemView.setOnClickListener(null);
    }
}
