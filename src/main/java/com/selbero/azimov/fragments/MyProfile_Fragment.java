/*
 * Builds a scrolling vertical column with three parts: the profile header, a container for tiles
 * and a RecyclerView of roles. refresh fills all three. It runs on each resume and on the attendee
 * login, logout, profile-update and database-ready events, which the fragment receives after
 * joining the bus in onCreate. Each run rebinds the header, rebuilds every tile from the product's
 * tile factory and replaces the roles list. Roles come from the comma-separated granted
 * permissions and are shown only while the attendee is logged in.
 */
package com.selbero.azimov.fragments;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.pritelor.core.model.Product;
import com.selbero.azimov.adapter.RolesAdapter;
import com.selbero.azimov.interfaces.ProfileTile;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.services.Restrictions;
import com.selbero.azimov.viewholders.BadgeTileViewHolder;
import com.selbero.azimov.viewholders.MyProfileViewHolder;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * My profile screen (side-menu item): the profile header of the attendee (login, profile, badge),
 * the profile tiles of Product.getProfileTilesFactory() and the roles granted to the attendee.
 */
public class MyProfile_Fragment extends AzimovFragmentImpl {

    private MyProfileViewHolder mHeader;
    private LinearLayout mTiles;
    /**
     * Created with the fragment rather than with the view, so the same adapter is reattached
     * whenever the view is rebuilt.
     */
    private final RolesAdapter mRoles = new RolesAdapter();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Joins the bus in onCreate so that the four subscribers below receive attendee events.
        registerForBus();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        mHeader = new MyProfileViewHolder(getActivity(),
                inflater.inflate(MyProfileViewHolder.layoutId, layout, false));
        layout.addView(mHeader.itemView);
        mTiles = new LinearLayout(getActivity());
        layout.addView(mTiles);
        RecyclerView roles = new RecyclerView(getActivity());
        roles.setLayoutManager(new LinearLayoutManager(getActivity()));
        roles.setAdapter(mRoles);
        layout.addView(roles);
        // Wraps the whole column so that the header, the tiles and the roles scroll together.
        ScrollView scroll = new ScrollView(getActivity());
        scroll.addView(layout);
        return scroll;
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    private void refresh() {
        // Bus events can arrive before onCreateView has built the header; refresh then does
        // nothing, and the next onResume fills the view.
        if (mHeader == null) {
            return;
        }
        mHeader.onBind();
        // Tiles are discarded and inflated again on every refresh, so the number shown follows the
        // factory's current list.
        mTiles.removeAllViews();
        for (ProfileTile tile : Product.getInstance().getProfileTilesFactory().getTiles(getActivity())) {
            BadgeTileViewHolder holder = new BadgeTileViewHolder(getActivity(),
                    getLayoutInflater().inflate(BadgeTileViewHolder.layoutId, mTiles, false));
            holder.onBind(tile);
            mTiles.addView(holder.itemView);
        }
        String granted = Restrictions.getInstance().getGrantedPermissions();
        // For example, "speaker,staff" gives two roles; an empty or null string (TextUtils.isEmpty
        // covers both) or a logged-out attendee gives an empty list.
        mRoles.swapRoles(AttendeeApi.getInstance().isLoggedIn() && !TextUtils.isEmpty(granted)
                ? Arrays.asList(granted.split(",")) : new ArrayList<String>());
    }

    @Subscribe
    public void onLogin(AttendeeApi.OnAttendeeLogin event) {
        refresh();
    }

    @Subscribe
    public void onLogout(AttendeeApi.OnAttendeeLogout event) {
        refresh();
    }

    @Subscribe
    public void onProfileUpdated(AttendeeApi.OnAttendeeProfileUpdated event) {
        refresh();
    }

    @Subscribe
    public void onDbReady(AttendeeApi.OnAttendeeDbReady event) {
        refresh();
    }
}
