/*
 * Builds a list of tag names for the attendee named by the Nav serial, with one of two modes
 * chosen by the Nav path. When the path is "/tags_selection", every tag from controller.getTags()
 * appears as a multiple-choice row, with the attendee's active tags ticked and a Done button as a
 * footer. Any other path shows only controller.getActiveTags() as plain rows. Saving collects the
 * serials of the ticked rows in list order and sends them through AttendeeApi.saveTags. The result
 * is handled inside Util.runOnUiThread, where a failure shows an error popup and a success steps
 * back to the previous screen.
 */
package com.selbero.azimov.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.selbero.azimov.R;
import com.selbero.azimov.controllers.TagsControllerImpl;
import com.selbero.azimov.enums.FragmentPlacement;
import com.selbero.azimov.interfaces.Tag;
import com.selbero.azimov.interfaces.TagsController;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.util.DualScreenUtils;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.alert.AlertUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Tags of the attendee of the nav serial: "/tags" lists the attendee's tags, "/tags_selection" the
 * event's tags with the attendee's own ticked, saved through the attendee API.
 */
public class AttendeeTags_Fragment extends AzimovFragmentImpl {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no Nav, the controller gets an empty serial rather than null.
        TagsController controller = new TagsControllerImpl(getNav() == null ? "" : getNav().getSerial());
        boolean selection = getNav() != null && "/tags_selection".equals(getNav().getPath());
        // Held in a new list so that the names, the check states and save() all index the same
        // order as the adapter rows.
        List<Tag> tags = new ArrayList<>(selection ? controller.getTags() : controller.getActiveTags());
        List<String> names = new ArrayList<>();
        for (Tag tag : tags) {
            names.add(tag.getName());
        }
        ListView list = new ListView(inflater.getContext());
        if (selection) {
            Button save = new Button(inflater.getContext());
            save.setText(R.string.done);
            save.setOnClickListener(v -> save(list, tags));
            list.addFooterView(save);
            list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        }
        list.setAdapter(new ArrayAdapter<>(inflater.getContext(),
                selection ? android.R.layout.simple_list_item_multiple_choice : android.R.layout.simple_list_item_1, names));
        // Row i matches tags.get(i) because names was built in the same order, and the footer
        // comes after every row so it shifts no position; getActiveTags() is called once per tag
        // here.
        for (int i = 0; selection && i < tags.size(); i++) {
            list.setItemChecked(i, controller.getActiveTags().contains(tags.get(i)));
        }
        return list;
    }

    /** Over the attendee's page, which shows again on back or once the selection is saved. */
    @Override
    public FragmentPlacement getFragmentPlacement() {
        return FragmentPlacement.SLAVE;
    }

    private void save(ListView list, List<Tag> tags) {
        List<String> chosen = new ArrayList<>();
        // Only positions below tags.size() are read, so the footer's position is never treated as
        // a tag.
        for (int i = 0; i < tags.size(); i++) {
            if (list.isItemChecked(i)) {
                chosen.add(tags.get(i).getSerial());
            }
        }
        // The popup and the navigation run inside Util.runOnUiThread, and the activity is checked
        // for null before navigating because the fragment may no longer be attached when the
        // result comes back.
        AttendeeApi.getInstance().saveTags(chosen, success -> Util.runOnUiThread(() -> {
            if (!success) {
                AlertUtil.getPopupAlert().text(R.string.generic_error_msg).show();
            } else if (getActivity() != null) {
                DualScreenUtils.goToPreviousScreen(getActivity());
            }
        }));
    }
}
