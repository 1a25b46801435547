/*
 * Holds one sidebar menu entry and resolves, during construction, the Nav object that drives it.
 * initNav prefers the link URL and can derive the tab class from it, falls back to the supplied
 * class, then tags the Nav with the serial, merges the JSON options in as arguments and fills in a
 * missing title. The getters expose the stored row values, and getFragment later instantiates the
 * resolved class by reflection.
 */
package com.selbero.azimov.model;

import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.Util;

import java.net.URI;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a single item in the navigation menu.
 *
 */
public class NavigationItem {

    private static final String TAG = "NavigationItem";

    /**
     * Null when neither the link URL nor the tab class yields a Nav; NavigationTabs drops database
     * rows whose item ends up without one.
     */
    private Nav nav;
    private int index = -1;
    private int serial = -1;
    private int sectionSerial = -1;
    private String title = "";
    private String icon;
    private String sectionName = "";

    private boolean isSectionPinned;

    /**
     * Supplied by the caller or, when null, derived from the link URL's controller class; isValid
     * depends only on this field.
     */
    private Class<?> tabClass;

    /**
     * Stays null when nav is null; otherwise it is never null, and it is empty for missing or
     * unparseable options.
     */
    private JSONObject optionsJson;

    private String linkUrl;

    public NavigationItem(int index, int serial, String title, String icon, Class<?> tabClass,
                          String options, int sectionSerial, String sectionName, boolean isSectionPinned,
                          @Nullable String linkUrl) {
        this.index = index;
        this.serial = serial;
        this.title = title;
        this.icon = icon;
        this.tabClass = tabClass;
        this.linkUrl = linkUrl;
        this.sectionSerial = sectionSerial;
        this.sectionName = sectionName;
        this.isSectionPinned = isSectionPinned;

        // Runs last because it reads linkUrl, tabClass, serial and title, which are all assigned
        // above.
        initNav(options);
    }

    /**
     * Initialize the Nav object based on the related endpoint Uri
     *
     */
    private void initNav(String options) {
        if (!TextUtils.isEmpty(this.linkUrl)) {
            try {
                // link URL has precedence over tab class
                this.nav = new Nav(new URI(this.linkUrl));
                if (this.tabClass == null) {
                    // derive a tab class from the URL controller
                    String clsName = this.nav.getClassName();
                    this.tabClass = Util.getClassFromString(clsName);
                }
            } catch (Exception ex) {
                // A bad URL or failed class lookup is only logged; construction continues, and the
                // tab-class fallback below can still build a Nav.
                Log.e(TAG, "initNav " + this.linkUrl, ex);
            }
        }

        // Reached when there is no link URL or the URI could not be parsed.
        if (null == this.nav && null != this.tabClass) {
            // work with what has been supplied here
            this.nav = Nav.byClassName(this.tabClass.getName());
        }

        if (null != this.nav) {
            // Tags the Nav with the database serial, not the list index.
            this.nav.setMenuId(this.serial);

            if (!TextUtils.isEmpty(options)) {
                try {
                    this.optionsJson = new JSONObject(options);
                    // Arguments are added only after a successful parse, so a malformed string
                    // adds none at all.
                    this.nav.addArgsFromJson(optionsJson);
                } catch (JSONException je) {
                    this.optionsJson = new JSONObject();
                    Log.e(TAG, "error parsing navigation options JSON", je);
                }
            } else {
                this.optionsJson = new JSONObject();
            }
        }

        // A title already present on the Nav is kept; only an empty one takes the menu title.
        if (null != this.nav && TextUtils.isEmpty(this.nav.rawTitle())) {
            this.nav.setTitle(getTitle());
        }
    }

    public Nav getNav() {
        return this.nav;
    }

    public int getIndex() {
        return index;
    }

    public int getSerial() {
        return serial;
    }

    public String getTitle() {
        return title;
    }

    public String getIcon() {
        return icon;
    }

    public int getSectionSerial() {
        return this.sectionSerial;
    }

    public String getSectionName() {
        return this.sectionName;
    }

    public JSONObject getOptionsJson() {
        return this.optionsJson;
    }

    /**
     * True once a class was supplied or derived; a Nav built from a link URL can exist without
     * one.
     */
    public boolean isValid() {
        return getTabClass() != null;
    }

    public boolean isSectionPinned() {
        return isSectionPinned;
    }

    public Class<?> getTabClass() {
        return tabClass;
    }

    /**
     * Calls the no-argument constructor of tabClass by reflection; instantiation or access
     * failures are logged and yield null, so callers must check the result.
     */
    public Fragment getFragment() {
        Fragment frag = null;

        try {
            frag = (Fragment) this.tabClass.newInstance();
        } catch (InstantiationException ie) {
            Log.e(TAG, "getFragment", ie);
        } catch (IllegalAccessException ie) {
            Log.e(TAG, "getFragment", ie);
        }

        return frag;
    }
}
