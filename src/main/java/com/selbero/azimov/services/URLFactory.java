/*
 * Supplies an HttpURLConnection for a given uri; opening it may throw IOException.
 */
package com.selbero.azimov.services;

import java.io.IOException;
import java.net.HttpURLConnection;

public interface URLFactory {
    HttpURLConnection getHttpURLConnection(String uri) throws IOException;
}
