/*
 * Turns the DAO's shortcut rows into dynamic launcher shortcuts. Each row's serial is matched
 * against the navigation tabs to get its Nav, whose uri becomes the data of a VIEW intent to the
 * launch class, and the resulting list replaces the app's dynamic shortcuts.
 */
package com.pritelor.core.model;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;

import com.selbero.azimov.R;
import com.selbero.azimov.model.NavigationItem;
import com.selbero.azimov.model.NavigationTabs;
import com.selbero.azimov.pojo.Nav;

import java.util.ArrayList;
import java.util.List;

/**
 * Publishes the launcher shortcuts (Android 7.1+) of the event database. Each opens the launch
 * activity with the Nav of its side-menu item as the intent data.
 */
@TargetApi(Build.VERSION_CODES.N_MR1)
public class ApplicationShortcutManager {

    private final Context mContext;
    private final Class<?> mLaunchClass;

    public ApplicationShortcutManager(Context context, Class<?> launchClass) {
        mContext = context;
        mLaunchClass = launchClass;
    }

    public void addShortcuts(ApplicationShortcutDAO dao) {
        // Null when the service is unavailable; nothing is published then.
        ShortcutManager shortcutManager = mContext.getSystemService(ShortcutManager.class);
        if (shortcutManager == null) {
            return;
        }
        List<ShortcutInfo> infos = new ArrayList<>();
        for (ApplicationShortcutDAO.Shortcut shortcut : dao.getShortcuts()) {
            Nav nav = findNav(shortcut.serial);
            if (nav == null) {
                // the item is restricted or its screen is unknown
                continue;
            }
            Intent intent = new Intent(mContext, mLaunchClass)
                    .setAction(Intent.ACTION_VIEW)
                    .setData(nav.toUri());
            // The id depends only on the serial, so publishing again updates the same shortcut
            // instead of adding one.
            infos.add(new ShortcutInfo.Builder(mContext, "navigation_" + shortcut.serial)
                    .setShortLabel(shortcut.title)
                    .setIcon(Icon.createWithResource(mContext, R.drawable.app_icon))
                    .setIntent(intent)
                    .build());
        }
        // Replaces all dynamic shortcuts, so an empty list removes the earlier ones.
        shortcutManager.setDynamicShortcuts(infos);
    }

    private Nav findNav(int serial) {
        // Linear scan of the current tabs; the first item with this serial wins, and null means no
        // tab has it.
        for (NavigationItem item : NavigationTabs.getInstance(mContext).getTabs()) {
            if (item.getSerial() == serial) {
                return item.getNav();
            }
        }
        return null;
    }
}
