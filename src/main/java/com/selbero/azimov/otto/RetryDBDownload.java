package com.selbero.azimov.otto;

/**
 * Bus event: the user asked to retry the event database download.
 */
public class RetryDBDownload {
}
