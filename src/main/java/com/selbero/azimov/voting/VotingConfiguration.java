/*
 * Reads the boolean resource CONFIG_voting_enabled through the Controller's context on every call,
 * without caching it.
 */
package com.selbero.azimov.voting;

import com.selbero.azimov.Controller;
import com.selbero.azimov.R;

public class VotingConfiguration {

    public boolean isVotingEnabled() {
        return Controller.getContext().getResources().getBoolean(R.bool.CONFIG_voting_enabled);
    }
}
