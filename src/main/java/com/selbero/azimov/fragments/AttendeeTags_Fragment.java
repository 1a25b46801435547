package com.selbero.azimov.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.selbero.azimov.controllers.TagsControllerImpl;
import com.selbero.azimov.interfaces.Tag;
import com.selbero.azimov.interfaces.TagsController;

import java.util.ArrayList;
import java.util.List;

/**
 * Tags of the attendee of the nav serial: "/tags" lists the attendee's tags, "/tags_selection" the
 * tags the attendee may choose from.
 */
public class AttendeeTags_Fragment extends AzimovFragmentImpl {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TagsController controller = new TagsControllerImpl(getNav() == null ? "" : getNav().getSerial());
        boolean selection = getNav() != null && "/tags_selection".equals(getNav().getPath());
        List<String> names = new ArrayList<>();
        for (Tag tag : selection ? controller.getTags() : controller.getActiveTags()) {
            names.add(tag.getName());
        }
        ListView list = new ListView(inflater.getContext());
        list.setAdapter(new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, names));
        return list;
    }
}
