package com.selbero.azimov.view;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.pritelor.core.model.Product;
import com.selbero.azimov.interfaces.Favorite;
import com.selbero.azimov.model.DataObject;

/**
 * Favorite toggle of a row or a detail page: shows the state of the item's Favorite (from the
 * product's favorite factory) and toggles it on a tap. It stays hidden while no item is set.
 */
public class FavoriteView extends AppCompatImageView implements Favorite.FavoriteObserver {

    private Favorite mFavorite;

    public FavoriteView(Context context) {
        super(context);
    }

    public FavoriteView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Binds the view to an item. A null item hides the view and drops the previous Favorite and
     * its click handler. The click handler gets null when the activity is not a FragmentActivity.
     */
    public void initFavoriteViewWith(DataObject dataObject, String baseName, Activity activity, boolean separator) {
        setVisibility(dataObject == null ? GONE : VISIBLE);
        if (dataObject == null) {
            mFavorite = null;
            setOnClickListener(null);
            return;
        }
        mFavorite = Product.getInstance().getFavoriteFactory().getFavorite(dataObject, separator);
        mFavorite.setBaseName(baseName);
        // Registered so a status change redraws this view through onFavoriteStatusChanged.
        mFavorite.setObserver(this);
        setOnClickListener(mFavorite.getOnClick(activity instanceof FragmentActivity ? (FragmentActivity) activity : null, this));
        refresh();
    }

    public Favorite getFavorite() {
        return mFavorite;
    }

    /**
     * Shows the item's current state: its icon, selected while favorited.
     */
    public void refresh() {
        // Does nothing until an item is bound.
        if (mFavorite != null) {
            setImageDrawable(mFavorite.getIcon());
            setSelected(mFavorite.isFavorited());
        }
    }

    @Override
    public void onFavoriteStatusChanged() {
        refresh();
    }
}
