/*
 * Shows the user's favourited events through the adapter that Product supplies, starting from the
 * cursor returned by queryFavorites. The list re-runs that query on each FavoriteChange posted on
 * the bus, which the fragment joins in onCreate. queryFavorites builds an IN list with one
 * placeholder per serial from FavoriteStore. It joins each event to its venue and orders by start
 * time, then by serial, so events with equal start times keep a fixed order. A tapped row's tag is
 * the event serial, used to post the event's details.
 */
package com.selbero.azimov.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pritelor.core.model.Product;
import com.selbero.azimov.adapter.EventAdapter;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.userData.FavoriteStore;
import com.selbero.azimov.pojo.FavoriteChange;
import com.selbero.azimov.util.ReplaceInfoUtil;
import com.selbero.azimov.util.SqliteDB;
import com.squareup.otto.Subscribe;

import java.util.List;

/**
 * List of the events the user has favourited, in the product's favorites adapter; a tapped event
 * opens its details, and the list is queried again whenever a star is toggled.
 */
public class Favorites_EventsList_F extends AzimovFragmentImpl {

    private EventAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Joins the bus here so that onFavoriteChanged receives each FavoriteChange.
        registerForBus();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ListView list = new ListView(inflater.getContext());
        mAdapter = Product.getInstance().getFavoritesEventsAdapter(getActivity(), queryFavorites(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReplaceInfoUtil.post(new Event((Long) v.getTag()));
            }
        }, "Favorites");
        list.setAdapter(mAdapter);
        return list;
    }

    @Override
    public void onDestroyView() {
        mAdapter.changeCursor(null);
        super.onDestroyView();
    }

    @Subscribe
    public void onFavoriteChanged(FavoriteChange change) {
        // Every toggle rebuilds the whole list from a fresh query instead of updating one row.
        mAdapter.changeCursor(queryFavorites());
    }

    /**
     * The favourited events, with the columns of {@link Event#getProjectionEvents()}.
     */
    static Cursor queryFavorites() {
        final SqliteDB db = Database.getDB();
        // Without a database the caller gets a null cursor.
        if (db == null) {
            return null;
        }
        final List<String> serials = FavoriteStore.getFavoritedSerials("event");
        final StringBuilder in = new StringBuilder();
        // One placeholder per serial, so three serials give "?, ?, ?"; an empty favourite list
        // produces "IN ()", which SQLite accepts and which matches no row.
        for (int i = 0; i < serials.size(); i++) {
            in.append(i == 0 ? "?" : ", ?");
        }
        // The LEFT JOIN keeps events whose venue_ref matches no venue row, with their venue
        // columns null.
        return db.query("SELECT " + Event.getProjectionEvents().columnsSql()
                + " FROM event LEFT JOIN venue ON venue.serial = event.venue_ref"
                + " WHERE event.serial IN (" + in + ") ORDER BY event.time_start, event.serial",
                serials.toArray(new String[0]));
    }
}
