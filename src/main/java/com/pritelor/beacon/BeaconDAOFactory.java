package com.pritelor.beacon;

/**
 * Factory for the beacon data access objects; products override Product.getBeaconDAOFactory.
 */
public class BeaconDAOFactory {
}
