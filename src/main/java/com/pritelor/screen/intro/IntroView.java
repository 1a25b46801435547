package com.pritelor.screen.intro;

/**
 * View of one intro page, driven by IntroPresenter.
 */
interface IntroView {
    /**
     * Rewrites the title with the attendee's current full name.
     */
    void replaceUserFullNameInTitle();
}
