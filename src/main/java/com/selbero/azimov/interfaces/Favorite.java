package com.selbero.azimov.interfaces;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.selbero.azimov.enums.FavoriteStatus;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.pojo.FavoriteChange;
import com.selbero.azimov.view.FavoriteView;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * An item that can be favorited, with pending, imported and conflict states behind the plain
 * on/off flag.
 */
public interface Favorite
{
	// Favorite statuses - unfavorite : 0, favorite : 1
	int UNFAVORITE = 0;
	/**
	 * UNFAVORITE and FAVORITE match the 0 and 1 stored status; TOGGLE is an action, not a stored
	 * status.
	 */
	int FAVORITE   = 1;
	int TOGGLE = 2;

	/**
	 * Favorite actions that can occur.
	 */
	@Retention( RetentionPolicy.SOURCE )
	@interface FavoriteAction{};

	/**
	 * A null listener is allowed in toggleStatus, so implementations must check before calling
	 * back.
	 */
	interface ToggleListener
	{
		/**
		 * Callback method triggered after toggleStatus method has finished.
		 *
		 * @param isFavoriting	true if Toggle action was screen initiated, false if system initiated.
		 */
		void onToggleFinished( boolean isFavoriting );
	}

	/**
	 * Notified after the status is changed so bound views can refresh.
	 */
	interface FavoriteObserver
	{
		/**
		 * Carries no arguments; observers must query the new state themselves.
		 */
		void onFavoriteStatusChanged();
	}

	/** Gets icon to show in favorite view. This could change depending on favoritable type. */
	Drawable getIcon();

	/**
	 * Holds a single observer; setting another replaces the previous one.
	 */
	void setObserver( FavoriteObserver observer );

	/** Gets the DataObject for this class to use. */
	DataObject getDataObject();

	/** Gets the status of import, or saved */
	FavoriteStatus getStatus( );

	/**
	 * Changes the status of DB for pending and favorited, does nothing on imported.
	 */
	FavoriteStatus changeFavoriteDBStatus();

	/**
	 * Returns the favorite action explanation when this is not currently favorite,
	 * and that favoriting it will cause something to happen (like lock)
	 */
	String getFavoriteMessage();

	/**
	 * Returns the unfavorite action explanation when something detrimental will happen due to unfavoriting
	 */
	String getUnfavoriteMessage();

	/**
	 * Scheduled favorite calls can have different names for things.
	 * Set the base name used so favorites will provide additional cancellation time if necessary
	 *
	 * @param baseName The base name for the type of favorite
	 */
	void setBaseName(String baseName);

	/**
	 * We do a time check to display an appropriate Conflict message
	 * @return True if there's something in the way, false if you're healthy and ready to favorite..
	 */
	boolean hasTimeConflict();

	/**
	 * Toggle the status from or to pending appropriately.
	 * This can also change whether this is favorited or unfavorited.
	 *
	 * @param listener Notified when the toggle has finished (may be null).
	 * @param activity The activity that is being used.
	 * @param contextRef The context ref value passed to the code.
	 *
	 * @return The favorite status
	 */
	FavoriteStatus toggleStatus( @Nullable ToggleListener listener, Activity activity, int contextRef);

	/**
	 * View change called by favorite class if appropriate to make a change, or if your source has requested it.
	 */
	void refreshFavoriteView( );

	/**
	 * Gets whether this item is favorited for the current user
	 */
	boolean isFavorited();

	/**
	 * Gets whether this item is in pending state
     */
	boolean isPending();

	/**
	 * Returns defining item to change favorite behavior
	 */
	boolean hasSeparator();

	/**
	 * Obtain the on click for the favorite view that processes the {@link #toggleStatus(ToggleListener, Activity, int)}
	 * method
	 *
	 * @param activity The activity to pass to the {@link #toggleStatus(ToggleListener, Activity, int)} method.
	 * @param view The favorite view the listener is for.
	 *
	 * @return The on click listener
	 */
	View.OnClickListener getOnClick( FragmentActivity activity, FavoriteView view );

	/**
	 * Called when favorite status has changed.
	 *
	 * @param favoriteChange Details of change.
	 * @param view The favorite view.
	 */
	void onFavouriteStatusChanged( FavoriteChange favoriteChange, FavoriteView view );

}
