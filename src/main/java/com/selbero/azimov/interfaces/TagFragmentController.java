package com.selbero.azimov.interfaces;

/**
 * Controller of a tag-based fragment (e.g. matches)
 */
public interface TagFragmentController {
}
