package com.selbero.azimov.interfaces;

import android.os.Bundle;

/**
 * Receives the lifecycle of the screen or activity that holds it.
 */
public interface LifeCycleObserver {

    /**
     * Constant names are lower case and match the callback names.
     */
    enum ViewStates {create, destroy, start, pause, resume, stop, save, restore}

    void onCreate(Bundle savedState);

    void onRestore(Bundle savedState);

    void onSave(Bundle stateToSave);

    void onStart();

    void onStop();

    void onRestart();

    void onResume();

    void onPause();

    void onDestroy();

    /**
     * @return true when the back press was consumed
     */
    boolean onBackPress();
}
