/*
 * Builds a text chip from a Tag's name on a themed background. Its click listener posts a new Nav
 * to ReplaceInfoUtil, the same way the app opens other screens.
 */
package com.selbero.azimov.view;

import android.support.v7.widget.AppCompatTextView;
import android.view.View;
import android.view.ViewGroup;

import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.Tag;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.util.ReplaceInfoUtil;
import com.selbero.azimov.util.Util;

/**
 * A tag chip; a tap opens the tag list (path /tags) of the page's object
 */
public class TagView extends AppCompatTextView {

    public TagView(Tag tag, final Nav nav, ViewGroup parent) {
        super(parent.getContext());
        setText(tag.getName());
        final int padding = Util.dpToPixel(8);
        // Horizontal padding is Util.dpToPixel(8) and vertical padding is half of that. Integer
        // division rounds odd values down.
        setPadding(padding, padding / 2, padding, padding / 2);
        setBackground(Theme.DrawableBuilder.with(getContext()).res(R.drawable.tag_bg).build());
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Nav tagsNav = new Nav("/tags");
                // A new Nav is built on each tap. It carries only the serial of the nav captured
                // when the chip was built.
                tagsNav.setSerial(nav.getSerial());
                ReplaceInfoUtil.post(tagsNav);
            }
        });
    }
}
