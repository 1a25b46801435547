/*
 * Wraps each data object in a new DataObjectFavorite per call and passes the caller's separator
 * flag on to it.
 */
package com.selbero.azimov.factories;

import com.selbero.azimov.interfaces.Favorite;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.DataObjectFavorite;

public class DefaultFavoriteFactory implements IFavoriteFactory {

    @Override
    public Favorite getFavorite(DataObject dataObject, boolean separator) {
        DataObjectFavorite favorite = new DataObjectFavorite(dataObject);
        favorite.setSeparator(separator);
        return favorite;
    }
}
