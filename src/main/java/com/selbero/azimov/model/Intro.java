package com.selbero.azimov.model;

/**
 * An onboarding intro page: what its action button does and the button text.
 */
public class Intro {

    public enum IntroType {
        PLAIN, LOGIN, IMPORT_LINKEDIN, IMPORT_FACEBOOK, ATTENDEES_OPTIN, IBEACON, ACTIVATE_BADGE, LOCATION
    }

    private final IntroType mIntroType;
    private final String mActionText;

    /**
     * Both values are kept as given, null included, and never change afterwards.
     */
    public Intro(IntroType introType, String actionText) {
        mIntroType = introType;
        mActionText = actionText;
    }

    public IntroType getIntroType() {
        return mIntroType;
    }

    public String getActionText() {
        return mActionText;
    }
}
