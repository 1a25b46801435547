/*
 * Turns navigation items into side-menu rows. An item at path "/bot" gets its row from the
 * product's bot component when there is one, and every other item becomes a TabMenuItem. A
 * TabMenuItem inflates its own header or item layout and fills the title and icon in refreshView.
 * A tap on a non-header row posts the item's Nav through ReplaceInfoUtil. setSelected highlights a
 * row by comparing the current Nav's menu id with the item's serial.
 */
package com.selbero.azimov.factories;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritelor.core.model.Product;
import com.pritelor.screen.bot.BotComponent;
import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.MenuItemInterface;
import com.selbero.azimov.model.NavigationItem;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.util.ReplaceInfoUtil;

/**
 * Builds the rows of the side menu: one row per navigation item, and section headers.
 */
public class MenuItemFactory {

    public MenuItemInterface getMenuItemFromTab(NavigationItem tab) {
        // The bot screen brings its own row.
        BotComponent bot = Product.getInstance().getBotComponent();
        // Without a bot component, or for an item with no Nav, the item falls through to a plain
        // row.
        if (bot != null && tab.getNav() != null && "/bot".equals(tab.getNav().getPath())) {
            return bot.getMenuItem(tab);
        }
        return new TabMenuItem(tab, false);
    }

    public MenuItemInterface getHeaderFromTab(NavigationItem tab) {
        return new TabMenuItem(tab, true);
    }

    /**
     * A side-menu row (icon and title) or, as a header, the name of the item's section. A tap on
     * a row opens the item's Nav.
     */
    public static class TabMenuItem implements MenuItemInterface {

        private final NavigationItem mTab;
        private final boolean mIsHeader;
        private final View mView;
        private final TextView mTitle;

        public TabMenuItem(final NavigationItem tab, boolean isHeader) {
            mTab = tab;
            mIsHeader = isHeader;
            // Inflated with a null parent, so the layout root's parameters are not applied until
            // the view is added to a container.
            mView = LayoutInflater.from(Controller.getContext()).inflate(
                    isHeader ? R.layout.row_menudrawer_header : R.layout.row_menudrawer_item, null);
            mTitle = (TextView) mView.findViewById(R.id.menudrawer_title);
            // Headers get no click listener, so tapping one opens nothing.
            if (!isHeader) {
                mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ReplaceInfoUtil.post(tab.getNav());
                    }
                });
            }
            // Runs here so a new row already shows its title and icon.
            refreshView();
        }

        @Override
        public void setSelected(Nav nav) {
            // The Nav of a side-menu item carries the item's serial as its menu id.
            boolean selected = !mIsHeader && nav != null && nav.getMenuId() == mTab.getSerial();
            mView.setSelected(selected);
            mView.setBackgroundColor(selected
                    ? Theme.getColor(Controller.getContext(), R.color.shell_menudrawer_selected_bg) : 0);
        }

        @Override
        public void setTag(int value) {
            mView.setTag(value);
        }

        @Override
        public void setTextColor(int color) {
            mTitle.setTextColor(color);
        }

        @Override
        public void setTextSize(float size) {
            // The size is taken as scaled pixels, so it follows the user's font-size setting.
            mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        }

        @Override
        public void setUpperCase(boolean upperCase) {
            mTitle.setAllCaps(upperCase);
        }

        @Override
        public void refreshView() {
            mTitle.setText(mIsHeader ? mTab.getSectionName() : mTab.getTitle());
            // The icon view is looked up each time, and a layout without one skips this part.
            ImageView icon = (ImageView) mView.findViewById(R.id.menudrawer_icon);
            if (icon != null) {
                // An empty icon name or a null drawable hides the icon with GONE, so the title
                // takes its space.
                Drawable drawable = TextUtils.isEmpty(mTab.getIcon()) ? null : Theme.getDrawable(mTab.getIcon(), true);
                icon.setImageDrawable(drawable);
                icon.setVisibility(drawable == null ? View.GONE : View.VISIBLE);
            }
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
}
