/*
 * Implements SearchResultsFragmentFactory; the class declares no members of its own.
 */
package com.pritelor.screen.search.results;

public class AzimovSearchResultsFragmentFactory implements SearchResultsFragmentFactory {
}
