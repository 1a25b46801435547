package com.selbero.azimov.pojo.otto;

/**
 * Bus event: the pending "download the new database" prompt was cleared.
 */
public class ClearDBPrompt {
}
