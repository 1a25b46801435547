/*
 * Declares the operations a view with master and slave panels offers: looking up the fragment on a
 * given Side, showing or hiding the master and slave panels and a loader, setting title and debug
 * text, and reporting database progress, network download and upgrade prompts.
 */
package com.selbero.azimov.interfaces;

import android.app.Activity;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.selbero.azimov.enums.Side;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.pojo.info.ReplaceInfo;

public interface DualPanelView {

	Fragment getFragmentBySide( Side side );

	FragmentManager getSupportFragmentManager();

	void switchDB();

	void setDebugText( @Nullable Nav payload);

	void setTitle( CharSequence title );

	Activity getActivity();

	ReplaceInfo getInfoFromExtras();

	void showMaster( boolean show );

	boolean isSlaveVisible();

	void showSlave( boolean show );

	void showLoader( boolean show );

	void showNetworkDownloadDialog( String baseUrl );

	void updateDbProgress( int progress );

	void clearDBProgressView();

	void showAppUpgradeMessage();

	DatabaseProgressObserver getDatabaseProgressObserver();

	boolean hasHelper();

	int getDrawerScrollPosition();
}
