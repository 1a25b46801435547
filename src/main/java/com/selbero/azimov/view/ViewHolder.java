package com.selbero.azimov.view;

import android.util.SparseArray;
import android.view.View;

/**
 * Caches the child views of a row looked up by id
 */
public class ViewHolder {

    private final View mRoot;
    private final SparseArray<View> mViews = new SparseArray<>();

    public ViewHolder(View root) {
        mRoot = root;
    }

    public View getView(int id) {
        View view = mViews.get(id);
        // A missing id stores null, which reads as absent, so the lookup runs again on every call.
        if (view == null) {
            view = mRoot.findViewById(id);
            mViews.put(id, view);
        }
        return view;
    }
}
