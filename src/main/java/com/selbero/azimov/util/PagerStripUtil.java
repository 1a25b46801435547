/*
 * Styles a PagerSlidingTabStrip from themed resources: text, indicator and background colors,
 * indicator height, padding, text size, caps and text style. The prefix selects variant color
 * resources and the tab background drawable name. Dimension and integer lookups ignore the prefix.
 */
package com.selbero.azimov.util;

import android.content.Context;
import android.content.res.ColorStateList;

import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.view.PagerSlidingTabStrip;

public class PagerStripUtil {

    /**
     * Apply the themed style to the tab strip, without a resource prefix.
     *
     * @param slidingTabs the tab strip to style
     */
    public static void stylePagerSlidingStrip(PagerSlidingTabStrip slidingTabs) {
        stylePagerSlidingStrip(slidingTabs, null);
    } 

    /**
     * Apply the themed style to the tab strip.
     *
     * @param slidingTabs the tab strip to style
     * @param prefix prefix of the themed resource names, may be null
     */
    public static void stylePagerSlidingStrip(PagerSlidingTabStrip slidingTabs, String prefix) {
        
        // An empty prefix keeps the plain resource names; a null would otherwise be concatenated
        // below as the text "null".
        if (prefix == null) {
            prefix = "";
        }
        Context context = Controller.getContext();
        // Order matters: the first matching state set wins, and the empty set matches every state,
        // so the selected color must come first.
        ColorStateList statesColor = new ColorStateList(
                new int[][] {
                        new int[] { android.R.attr.state_selected },
                        new int[] {}
                },
                new int[] {
                    Theme.GetColor.with(context).res(R.color.tabpageindicator_color_selected).prefix(prefix).getColor(), 
                    Theme.GetColor.with(context).res(R.color.tabpageindicator_color_normal).prefix(prefix).getColor()
                }
                );  
        slidingTabs.setTextColor(statesColor);
        slidingTabs.setIndicatorColor(Theme.GetColor.with(context).res(R.color.tabpageindicator_underline).prefix(prefix).getColor());      
        slidingTabs.setIndicatorHeight(Theme.GetDimension.with(context).res(R.dimen.tabpageindicator_indicatorHeight).getDimensionPixels());
        // The strip's underline is hidden and dividers are made transparent, leaving only the
        // indicator.
        slidingTabs.setUnderlineHeight(0);
        slidingTabs.setDividerColorResource(R.color.transparent);  
        slidingTabs.setBackgroundColor(Theme.GetColor.with(context).res(R.color.tabpageindicator_bg).prefix(prefix).getColor());
        slidingTabs.setTabPaddingLeftRight(Theme.GetDimension.with(context).res(R.dimen.tabpageindicator_tab_padding).getDimensionPixels());
        slidingTabs.setTextSize(Theme.GetDimension.with(context).res(R.dimen.tabpageindicator_textSize).getDimensionPixels());       
        // An integer resource read through GetDimension; only the value 1 turns on all caps.
        slidingTabs.setAllCaps(Theme.GetDimension.with(context).res(R.integer.tabpageindicator_textUppercase).getDimensionInt() == 1);
        // Resolved by name with the prefix prepended, e.g. prefix "dark_" looks up
        // "dark_tabpageindicator_tab_bg".
        slidingTabs.setTabBackground(Reflect.getResourceId("drawable", prefix + "tabpageindicator_tab_bg"));  
        slidingTabs.setTextStyle(Theme.GetDimension.with(context).res(R.integer.tabpageindicator_textStyle).getDimensionInt());
    }
}
