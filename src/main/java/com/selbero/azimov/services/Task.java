package com.selbero.azimov.services;

import com.selbero.azimov.enums.NetworkPriority;

/**
 * A unit of work run by the HttpQueue or ThreadManager; keeps the response code and error message of its run.
 */
public abstract class Task implements Runnable {

    protected final int mFlags;
    protected final NetworkPriority mPriority;
    private volatile int mResponseCode;
    private volatile String mErrorMessage;

    public Task(int flags) {
        mFlags = flags;
        mPriority = null;
    }

    public Task(NetworkPriority priority) {
        mFlags = 0;
        mPriority = priority;
    }

    /**
     * Identifies the task in the queue; two tasks with the same uid do the same work.
     */
    public abstract String uid();

    public abstract boolean failed();

    protected abstract void onFinish(boolean success);

    public int getResponseCode() {
        return mResponseCode;
    }

    public void setResponseCode(int responseCode) {
        mResponseCode = responseCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        mErrorMessage = errorMessage;
    }
}
