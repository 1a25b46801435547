/*
 * Shows a list of role strings in a RecyclerView, one RolesViewHolder per string. The list is
 * replaced as a whole by swapRoles, which redraws every row.
 */
package com.selbero.azimov.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selbero.azimov.viewholders.RolesViewHolder;

import java.util.ArrayList;
import java.util.List;

public class RolesAdapter extends RecyclerView.Adapter<RolesViewHolder> {

    private List<String> mRoles = new ArrayList<>();

    @Override public RolesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RolesViewHolder(inflate(parent, RolesViewHolder.layoutId));
    }

    @Override public void onBindViewHolder(RolesViewHolder holder, int position) {
        holder.onBind(mRoles.get(position));
    }

    @Override public int getItemCount() {
        return mRoles.size();
    }

    /**
     * Keeps the caller's list reference as is, so the caller should not change that list later
     * without calling this again.
     */
    public void swapRoles(List<String> roles) {
        mRoles = roles;
        notifyDataSetChanged();
    }

    private View inflate(ViewGroup viewGroup, int layoutId) {
        // Passing false leaves attaching the row to the RecyclerView, which adds it itself.
        return LayoutInflater.from(viewGroup.getContext()).inflate(layoutId, viewGroup, false);
    }
}
