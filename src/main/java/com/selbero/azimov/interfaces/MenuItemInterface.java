/*
 * Declares operations on a menu item: setting its selection from a Nav, styling its text,
 * refreshing it and exposing its View.
 */
package com.selbero.azimov.interfaces;

import android.view.View;

import com.selbero.azimov.pojo.Nav;

public interface MenuItemInterface
{

	void setSelected( Nav m );

	void setTag( int value);

	void setTextColor( int color);

	void setTextSize( float size );

	void setUpperCase( boolean upperCase );

	void refreshView();

	View getView();

	long getSerial();
}
