package com.selbero.azimov.view;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.selbero.azimov.model.DataObject;

/**
 * Favorite toggle of a row. It keeps the item it stands for; it stays hidden while no item is set.
 */
public class FavoriteView extends AppCompatImageView {

    private DataObject mDataObject;
    private String mBaseName;
    private boolean mHasSeparator;

    public FavoriteView(Context context) {
        super(context);
    }

    public FavoriteView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initFavoriteViewWith(DataObject dataObject, String baseName, Activity activity, boolean separator) {
        mDataObject = dataObject;
        mBaseName = baseName;
        mHasSeparator = separator;
        setVisibility(dataObject == null ? GONE : VISIBLE);
    }
}
