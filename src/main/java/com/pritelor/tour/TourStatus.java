/*
 * Progress states of a tour stop, from untouched to finished.
 */
package com.pritelor.tour;

public enum TourStatus {
    NOT_STARTED, IN_PROGRESS, COMPLETE
}
