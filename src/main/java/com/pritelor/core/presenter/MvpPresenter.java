package com.pritelor.core.presenter;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Base presenter: holds its view between attachView and detachView.
 */
public abstract class MvpPresenter<V> {

    private V mView;

    /**
     * Replaces any earlier view without detaching it.
     */
    public void attachView(@NonNull V view) {
        mView = view;
    }

    public void detachView() {
        mView = null;
    }

    /**
     * @return The attached view, or null once detached.
     */
    @Nullable
    public V getView() {
        // Callers must null-check, since work finishing after detachView finds no view.
        return mView;
    }
}
