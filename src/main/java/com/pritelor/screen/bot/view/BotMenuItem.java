/*
 * Navigation drawer row for a bot tab, built in code as one TextView with the bot avatar drawable
 * on its left and the tab title as text. A tap posts the tab's Nav through ReplaceInfoUtil when
 * the tab has one. The row counts as selected when the current Nav's menu id equals the tab
 * serial, and a selected row is drawn in bold. Styling setters from the drawer go straight to the
 * TextView.
 */
package com.pritelor.screen.bot.view;

import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.pritelor.screen.bot.BotComponent;
import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.MenuItemInterface;
import com.selbero.azimov.model.NavigationItem;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.util.ReplaceInfoUtil;

/**
 * Drawer row of a bot tab: the bot icon and the tab title; a tap opens the tab's nav.
 */
public class BotMenuItem implements MenuItemInterface {

    private final NavigationItem mTab;
    private final TextView mView;
    /**
     * Kept so refreshView can apply the selection again each time it redraws.
     */
    private boolean mSelected;

    public BotMenuItem(NavigationItem tab, BotComponent component) {
        mTab = tab;
        int padding = Controller.getContext().getResources().getDimensionPixelSize(R.dimen.bot_menu_item_padding);
        mView = new TextView(Controller.getContext());
        mView.setPadding(padding, padding, padding, padding);
        mView.setCompoundDrawablePadding(padding);
        mView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.bot_navigation_avatar, 0, 0, 0);
        mView.setOnClickListener(v -> {
            if (mTab.getNav() != null) {
                ReplaceInfoUtil.post(mTab.getNav());
            }
        });
        // Sets the title and the unselected, normal-weight style on creation.
        refreshView();
    }

    @Override
    public void setSelected(Nav m) {
        // A null Nav clears the selection.
        mSelected = m != null && m.getMenuId() == mTab.getSerial();
        refreshView();
    }

    @Override
    public void setTag(int value) {
        mView.setTag(value);
    }

    @Override
    public void setTextColor(int color) {
        mView.setTextColor(color);
    }

    @Override
    public void setTextSize(float size) {
        mView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    @Override
    public void setUpperCase(boolean upperCase) {
        mView.setAllCaps(upperCase);
    }

    @Override
    public void refreshView() {
        mView.setText(mTab.getTitle());
        mView.setSelected(mSelected);
        mView.setTypeface(null, mSelected ? Typeface.BOLD : Typeface.NORMAL);
    }

    @Override
    public View getView() {
        return mView;
    }

    @Override
    public long getSerial() {
        return mTab.getSerial();
    }
}
