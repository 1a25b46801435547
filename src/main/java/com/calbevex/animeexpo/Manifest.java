/*
 * Holds the app's custom permission names as string constants, each prefixed with the same package
 * name as the application ID.
 */
package com.calbevex.animeexpo;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.calbevex.animeexpo.permission.C2D_MESSAGE";
    public static final String MAPS_RECEIVE="com.calbevex.animeexpo.permission.MAPS_RECEIVE";
    public static final String RECEIVE_ADM_MESSAGE="com.calbevex.animeexpo.permission.RECEIVE_ADM_MESSAGE";
    public static final String UA_DATA="com.calbevex.animeexpo.permission.UA_DATA";
  }
}
