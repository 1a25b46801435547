/*
 * Keeps a data object's favorite flag in FavoriteStore and lets a tap toggle it. A click listener
 * from getOnClick calls toggleStatus, which flips the stored status and notifies the registered
 * FavoriteObserver. It then runs a ToggleListener that refreshes the FavoriteView and posts a
 * FavoriteChange on the bus. The status is read from the store on every call and never kept in a
 * field here.
 */
package com.selbero.azimov.model;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.selbero.azimov.Controller;
import com.selbero.azimov.enums.FavoriteStatus;
import com.selbero.azimov.interfaces.Favorite;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.model.userData.FavoriteStore;
import com.selbero.azimov.pojo.FavoriteChange;
import com.selbero.azimov.view.FavoriteView;

/**
 * The plain favorite of a data object: favorited or not, kept in the user database (FavoriteStore);
 * a tap on its FavoriteView toggles it.
 */
public class DataObjectFavorite implements Favorite {

    /**
     * The object whose status is read from and written to FavoriteStore; it is fixed for the life
     * of this favorite.
     */
    private final DataObject mDataObject;
    /**
     * Holds a single observer, and each setObserver call replaces it; while it is null,
     * refreshFavoriteView does nothing.
     */
    private FavoriteObserver mObserver;
    private String mBaseName;
    private boolean mHasSeparator;

    public DataObjectFavorite(DataObject dataObject) {
        mDataObject = dataObject;
    }

    public void setSeparator(boolean separator) {
        mHasSeparator = separator;
    }

    @Override
    public Drawable getIcon() {
        // Goes through isFavorited, which reads the store on each call, so the star follows the
        // saved state with no cached value to refresh.
        return ContextCompat.getDrawable(Controller.getContext(),
                isFavorited() ? android.R.drawable.btn_star_big_on : android.R.drawable.btn_star_big_off);
    }

    @Override
    public void setObserver(FavoriteObserver observer) {
        mObserver = observer;
    }

    @Override
    public DataObject getDataObject() {
        return mDataObject;
    }

    @Override
    public FavoriteStatus getStatus() {
        // The stored value maps to two states: the store's FAVORITE gives FAVORITED, and any other
        // value gives UNFAVORITED.
        return FavoriteStore.getStatus(mDataObject) == FAVORITE ? FavoriteStatus.FAVORITED : FavoriteStatus.UNFAVORITED;
    }

    @Override
    public FavoriteStatus changeFavoriteDBStatus() {
        final FavoriteStatus status = getStatus();
        if (status == FavoriteStatus.IMPORTED) {
            return status;
        }
        // Writes the opposite of the current state: FAVORITED stores UNFAVORITE, and UNFAVORITED
        // stores FAVORITE.
        FavoriteStore.setStatus(mDataObject, status == FavoriteStatus.FAVORITED ? UNFAVORITE : FAVORITE);
        // Reads the store again so the caller gets the status as saved; for example, UNFAVORITED
        // before the call returns FAVORITED.
        return getStatus();
    }

    @Override
    public String getFavoriteMessage() {
        return null;
    }

    @Override
    public String getUnfavoriteMessage() {
        return null;
    }

    @Override
    public void setBaseName(String baseName) {
        mBaseName = baseName;
    }

    @Override
    public boolean hasTimeConflict() {
        return false;
    }

    @Override
    public FavoriteStatus toggleStatus(@Nullable ToggleListener listener, Activity activity, int contextRef) {
        // The store is written before the observer is told, so anything reading getStatus after
        // the notice gets the new value.
        final FavoriteStatus status = changeFavoriteDBStatus();
        refreshFavoriteView();
        if (listener != null) {
            // Passes true in every case; a listener that needs the new state reads getStatus, as
            // the one in getOnClick does.
            listener.onToggleFinished(true);
        }
        return status;
    }

    @Override
    public void refreshFavoriteView() {
        if (mObserver != null) {
            mObserver.onFavoriteStatusChanged();
        }
    }

    @Override
    public boolean isFavorited() {
        // True only for FAVORITED; any other status counts as not favorited.
        return getStatus() == FavoriteStatus.FAVORITED;
    }

    @Override
    public boolean isPending() {
        return getStatus() == FavoriteStatus.PENDING;
    }

    @Override
    public boolean hasSeparator() {
        return mHasSeparator;
    }

    @Override
    public View.OnClickListener getOnClick(final FragmentActivity activity, final FavoriteView view) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes a context ref of 0. The listener runs after the store write and the
                // observer notice, so getStatus inside it already gives the new state.
                toggleStatus(new ToggleListener() {
                    @Override
                    public void onToggleFinished(boolean isFavoriting) {
                        onFavouriteStatusChanged(new FavoriteChange(mDataObject, getStatus(), isFavoriting), view);
                    }
                }, activity, 0);
            }
        };
    }

    @Override
    public void onFavouriteStatusChanged(FavoriteChange favoriteChange, FavoriteView view) {
        // view may be null; the bus post below still happens, so subscribers learn of the change
        // even when there is no view to redraw.
        if (view != null) {
            view.refresh();
        }
        BusProvider.post(favoriteChange);
    }
}
