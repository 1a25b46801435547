package com.selbero.azimov.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.selbero.azimov.viewholders.MyProfileViewHolder;

/**
 * My profile screen (side-menu item): the profile header of the attendee (login, profile, badge).
 */
public class MyProfile_Fragment extends AzimovFragmentImpl {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        MyProfileViewHolder header = new MyProfileViewHolder(getActivity(),
                inflater.inflate(MyProfileViewHolder.layoutId, layout, false));
        layout.addView(header.itemView);
        header.onBind();
        return layout;
    }
}
