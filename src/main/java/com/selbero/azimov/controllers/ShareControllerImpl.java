/*
 * Adds a share item to a detail page's options menu; tapping it sends the data object's name as
 * both subject and text through a chooser. createMenu wires the item to share, and share only acts
 * while onStart has handed in an activity that onStop has not yet cleared.
 */
package com.selbero.azimov.controllers;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.ShareController;
import com.selbero.azimov.model.DataObject;

/**
 * Share menu action of a detail page: sends the name of the data object through the system
 * chooser. The activity is known between onStart and onStop.
 */
public class ShareControllerImpl implements ShareController {

    private final DataObject mDataObject;
    private Activity mActivity;

    public ShareControllerImpl(DataObject dataObject) {
        mDataObject = dataObject;
    }

    @Override
    public void createMenu(Menu menu, MenuInflater inflater) {
        // Without a data object no item is added, which also keeps share from calling name() on a
        // null object.
        if (mDataObject == null) {
            return;
        }
        final MenuItem item = menu.add(Menu.NONE, R.id.menu_details_share, Menu.NONE, R.string.share);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                share();
                // Returning true marks the click as handled, so no further menu click handling
                // runs for it.
                return true;
            }
        });
    }

    private void share() {
        // A tap before onStart or after onStop finds no activity and is ignored.
        if (mActivity != null) {
            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, mDataObject.name());
            intent.putExtra(Intent.EXTRA_TEXT, mDataObject.name());
            // The chooser wraps the send intent so the user picks the target app, under the share
            // string as its title.
            mActivity.startActivity(Intent.createChooser(intent, mActivity.getString(R.string.share)));
        }
    }

    @Override
    public void onStart(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void onStop() {
        mActivity = null;
    }
}
