package com.pritelor.screen.intro;

/**
 * Bus event: the intro moves to its next page; skipped is true when the user skipped the page's action.
 */
public class OnNextIntroPage {

    /**
     * Set once at construction; the event carries no other state.
     */
    public final boolean skipped;

    public OnNextIntroPage(boolean skipped) {
        this.skipped = skipped;
    }
}
