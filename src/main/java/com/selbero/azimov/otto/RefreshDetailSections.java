package com.selbero.azimov.otto;

/**
 * Bus event: the sections of the details page must be reloaded.
 */
public class RefreshDetailSections {
}
