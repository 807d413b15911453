/*
 * Receives suggestion-row taps and, for the arrow button, the item's trimmed text.
 */
package com.evrovan.ttnews.search.suggestion;

import com.evrovan.ttnews.search.suggestion.item.SuggestionItem;

public interface SuggestionListener {
	public void onSuggestionItemClicked(SuggestionItem item);
	public void onSuggestionUpArrowClicked(String keyword);
}
