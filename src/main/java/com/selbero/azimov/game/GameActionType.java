/*
 * Kinds of detail-page actions passed to GameApi.triggerActionWithDataExt.
 */
package com.selbero.azimov.game;

public enum GameActionType {
    DETAIL_EMAIL,
    DETAIL_PHONE,
    DETAIL_AUDIO,
    DETAIL_WEBSITE,
    DETAIL_DOCUMENT
}
