package com.pritelor.screen.search.results;

/**
 * Supplies the search results screen (Product.getSearchResultsFragmentFactory).
 */
public interface SearchResultsFragmentFactory {
}
