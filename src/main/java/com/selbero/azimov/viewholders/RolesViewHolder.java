/*
 * Shows one role name per row: the constructor looks up the title view once, and each bind
 * overwrites its text.
 */
package com.selbero.azimov.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.selbero.azimov.R;

public class RolesViewHolder extends RecyclerView.ViewHolder {

    public final static int layoutId = R.layout.row_roles;

    private final TextView mTvTitle;

    /**
     * Instantiate a new {@link RolesViewHolder} instance.
     */
    public RolesViewHolder(View itemView) {
        super(itemView);
        mTvTitle = (TextView)itemView.findViewById(R.id.title);
    }

    public void onBind(String role) {

        // A null role leaves the row blank, because TextView shows null as empty text.
        mTvTitle.setText(role);

    }

}
