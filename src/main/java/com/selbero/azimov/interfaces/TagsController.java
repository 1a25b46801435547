package com.selbero.azimov.interfaces;

import java.util.Collection;

/**
 * Gives the tags of an attendee
 */
public interface TagsController {

    boolean hasTags();

    /**
     * The subset of getTags that is active.
     */
    Collection<Tag> getActiveTags();

    Collection<Tag> getTags();
}
