package com.selbero.azimov.pojo;

import com.selbero.azimov.enums.FavoriteStatus;
import com.selbero.azimov.model.DataObject;

/**
 * A change of the favorite status of an item, given to Favorite.onFavouriteStatusChanged.
 */
public class FavoriteChange {

    private final DataObject mDataObject;
    private final FavoriteStatus mStatus;
    private final boolean mUserInitiated;

    /**
     * All three values are fixed at construction; userInitiated marks a change the user made.
     */
    public FavoriteChange(DataObject dataObject, FavoriteStatus status, boolean userInitiated) {
        mDataObject = dataObject;
        mStatus = status;
        mUserInitiated = userInitiated;
    }
}
