/*
 * Holds the saved progress of one stop within one tour, keyed by the fixed stop and tour serials,
 * with mutable seconds, completion and enabled flags whose defaults describe a stop nobody has
 * started.
 */
package com.pritelor.tour.model;

import com.pritelor.tour.TourStatus;

/**
 * Model to store the users progress for a tour stop.
 */

public class TourStopProgress {
	private final long mStopSerial;
	private final long mTourSerial;

	private long mProgressSeconds = 0;
	private boolean mIsComplete = false;
	private boolean mIsEnabled = true;

	public TourStopProgress(long stopSerial, long tourSerial) {
		this.mStopSerial = stopSerial;
		this.mTourSerial = tourSerial;
	}

	public long getStopSerial() {
		return mStopSerial;
	}

  public long getTourSerial() {
	  return mTourSerial;
  }

  public long getProgressSeconds() {
		return mProgressSeconds;
	}

  public void setProgressSeconds(long progressSeconds) {
	  this.mProgressSeconds = progressSeconds;
  }

  public boolean isComplete() {
	  return mIsComplete;
  }

  public void setIsComplete(boolean isComplete) {
	  this.mIsComplete = isComplete;
  }

  public boolean isEnabled() {
	  return mIsEnabled;
  }

  public void setEnabled(boolean isEnabled) {
	  mIsEnabled = isEnabled;
  }

  /**
   * Completion outranks seconds, so a stop marked complete reports COMPLETE even at 0 seconds,
   * while an incomplete stop at 0 seconds reports NOT_STARTED; the enabled flag plays no part
   * here.
   */
  public TourStatus getStatus() {
	  return isComplete() ? TourStatus.COMPLETE :
            (getProgressSeconds() == 0) ? TourStatus.NOT_STARTED : TourStatus.IN_PROGRESS;
  }
}
