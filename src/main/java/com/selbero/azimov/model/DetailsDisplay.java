package com.selbero.azimov.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Display styles of detail rows (data extensions). A style is named in the database by its lower
 * case name, e.g. "action_email".
 */
public final class DetailsDisplay {

    private DetailsDisplay() {
    }

    public interface IStyle {
        String getName();
    }

    /** The styles the app knows how to show. */
    public enum EStyle implements IStyle {
        ACTION_EMAIL, ACTION_PHONE, ACTION_WEB, ACTION_TWITTER, ACTION_FACEBOOK, ACTION_LINKEDIN, LINK_REPLACE,
        VIDEO, MUSIC, GOOGLE_PLAY, FLICKR_GROUP, FLICKR_SET, DEEP_LINK, DEEP_LINK_FIX, OPEN_EXTERNAL_ANDROID,
        DESCRIPTION_SHOW_MORE, EMBEDDED_WEBSITE, QUESTION, TOUR_STOP_ACTION, DOCUMENTS, FEEDBACK;

        @Override
        public String getName() {
            // The database name is the lower-cased constant, e.g. ACTION_EMAIL gives
            // "action_email".
            return name().toLowerCase();
        }

        public static List<String> getAllStyles() {
            final List<String> styles = new ArrayList<>();
            for (EStyle style : values()) {
                styles.add(style.getName());
            }
            return styles;
        }
    }

    /**
     * A style given by name (e.g. from the database); equal to the EStyle or DisplayStyle of the
     * same name, case ignored.
     */
    public static class DisplayStyle implements IStyle {

        private final String mName;

        public DisplayStyle(String name) {
            // Null becomes "", so equals() and hashCode() never meet a null name.
            mName = name == null ? "" : name.toLowerCase();
        }

        @Override
        public String getName() {
            return mName;
        }

        @Override
        public boolean equals(Object o) {
            // Matches any IStyle with the same name, EStyle included. Compare as
            // displayStyle.equals(eStyle): an EStyle equals only itself.
            return o instanceof IStyle && mName.equalsIgnoreCase(((IStyle) o).getName());
        }

        @Override
        public int hashCode() {
            // The name is already lower case, so names equal without case share a hash.
            return mName.hashCode();
        }

        @Override
        public String toString() {
            return mName;
        }
    }
}
