/*
 * Hands out a new AccessRestrictionValidator per call that adds nothing to the interface's
 * methods.
 */
package com.selbero.azimov.factories;

import com.selbero.azimov.interfaces.AccessRestrictionValidator;

public class AccessRestrictionValidatorFactory {

    public static AccessRestrictionValidator getValidator() {
        return new AccessRestrictionValidator() {
        };
    }
}
