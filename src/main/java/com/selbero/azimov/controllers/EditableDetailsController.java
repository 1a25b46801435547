package com.selbero.azimov.controllers;

import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.DetailsSection;
import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.otto.RefreshDetailSections;
import com.selbero.azimov.pojo.sections.DataExtensionSection;

/**
 * Detail page opened for editing (Nav editing flag): the sections read the flag from the Nav;
 * the menu gets a Done action that saves the edited rows, closes the page and refreshes the pages
 * showing the object.
 */
public class EditableDetailsController extends DetailsControllerImpl {

    public EditableDetailsController(DetailsView detailsView) {
        super(detailsView);
    }

    @Override
    public void createMenu(Menu menu) {
        // The menu id lets the Done item be found in the menu.
        final MenuItem done = menu.add(Menu.NONE, R.id.menu_details_done, Menu.NONE, R.string.done);
        done.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        done.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Only DataExtensionSection sections hold edits. They are saved before the refresh
                // is posted, so the refreshed pages read the saved values.
                for (DetailsSection section : getSections()) {
                    if (section instanceof DataExtensionSection) {
                        ((DataExtensionSection) section).save();
                    }
                }
                BusProvider.post(new RefreshDetailSections());
                // When the fragment or its activity is gone, the page is not closed, but the saves
                // and the refresh have already happened.
                final FragmentActivity activity = mDetailsView.getFragment().get() == null
                        ? null : mDetailsView.getFragment().get().getActivity();
                if (activity != null) {
                    // Closes the editing page the same way the Back key would.
                    activity.onBackPressed();
                }
                // true: the click is handled here.
                return true;
            }
        });
    }
}
