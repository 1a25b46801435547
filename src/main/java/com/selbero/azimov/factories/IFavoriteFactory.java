package com.selbero.azimov.factories;

import com.selbero.azimov.interfaces.Favorite;
import com.selbero.azimov.model.DataObject;

/**
 * Supplies the favourite behaviour of the product (Product.getFavoriteFactory).
 */
public interface IFavoriteFactory {

    /**
     * The Favorite of the item, shown by a FavoriteView (with a separator when the view asks for it).
     */
    Favorite getFavorite(DataObject dataObject, boolean separator);
}
