package com.selbero.azimov.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selbero.azimov.R;

/**
 * List of the events the user has favourited; shows the title of its Nav. The product makes it without arguments, when it has no Nav.
 */
public class Favorites_EventsList_F extends AzimovFragmentImpl {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = (TextView) inflater.inflate(R.layout.fragment_plain, container, false);
        if (getNav() != null) {
            view.setText(getTitle());
        }
        return view;
    }
}
