package com.selbero.azimov.otto;

/**
 * Bus event: an event database was opened and the caches were reset.
 */
public class DbInitTaskedFinished {
}
