package com.selbero.azimov.pojo.otto;

/**
 * Bus event: the titles of the pager tabs must be redrawn.
 */
public class RefreshPagerTitles {
}
