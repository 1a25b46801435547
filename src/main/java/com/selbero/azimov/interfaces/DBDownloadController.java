package com.selbero.azimov.interfaces;

import com.selbero.azimov.util.alert.IActionableAlertBuilder;

/**
 * Drives the event database updates for the host screen.
 */
public interface DBDownloadController extends LifeCycleObserver, DatabaseProgressObserver {

    void switchToNewDb();

    void onDatabaseNetworkPromptCancel(IActionableAlertBuilder.Reason reason);

    /**
     * url is the database to download once the network prompt is accepted.
     */
    void onDatabaseNetworkPromptAccept(String url);
}
