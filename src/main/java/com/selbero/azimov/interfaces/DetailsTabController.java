/*
 * Contract that groups a detail page's sections into tabs addressed by position. It maps a tab
 * serial to its position, names each tab, and builds or caches each tab's view.
 */
package com.selbero.azimov.interfaces;

import android.view.View;

import com.selbero.azimov.enums.DetailsType;

import java.util.List;

/**
 * Spreads the sections of a detail page over tabs
 */
public interface DetailsTabController {

    void loadSections(DetailsType detailsType);

    void indexSections(List<DetailsSection> sections);

    int getNumberOfTabs();

    View getTabViewFromCache(int position);

    void onTabSelected(int position);

    int getPositionByTabSerial(String tabSerial);

    CharSequence getTabName(int position);

    View getTabViewFor(int position, int dummyHeaderHeight);

    void onDestroy();
}
