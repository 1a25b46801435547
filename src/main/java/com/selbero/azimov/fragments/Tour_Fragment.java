package com.selbero.azimov.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pritelor.tour.adapter.TourStopAdapter;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.util.ReplaceInfoUtil;

/**
 * An audio tour (side-menu item, nav argument "serial" = the tour venue): its stops in tour order
 * with their progress; a stop opens its details page, where its audio is played.
 */
public class Tour_Fragment extends AzimovFragmentImpl {

    private TourStopAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(inflater.getContext());
        // The stop row's tag holds the venue serial as a Long.
        mAdapter = new TourStopAdapter(inflater.getContext(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReplaceInfoUtil.post(new Venue((Long) v.getTag()));
            }
        });
        list.setAdapter(mAdapter);
        return list;
    }

    @Override
    public void onResume() {
        super.onResume();
        // progress may have changed while the stop played
        long tour = getNav() == null ? -1 : getNav().getIntSerial();
        // Queried again on every resume, so the stop progress is current when returning from a
        // stop's page.
        mAdapter.changeCursor(new Venue(tour).subVenuesSortOrder());
    }

    @Override
    public void onDestroyView() {
        // Releases the cursor before the view goes away.
        mAdapter.changeCursor(null);
        super.onDestroyView();
    }
}
