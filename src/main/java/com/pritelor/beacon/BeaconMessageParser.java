package com.pritelor.beacon;

/**
 * Parses beacon messages with the help of the shared BeaconHelper.
 */
public class BeaconMessageParser {

    private final BeaconHelper mHelper;

    /**
     * The helper is kept as given, and several parsers may share it.
     */
    public BeaconMessageParser(BeaconHelper helper) {
        mHelper = helper;
    }
}
