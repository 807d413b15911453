/*
 * Callbacks the search bar fires for back, refresh, edit-field click and clear-text taps.
 */
package com.evrovan.ttnews.search.result;

public interface SearchBarListener {
	public void onBack();
	public void onResearch();
	public void onTextChanged();
	public void onClearText();
}
