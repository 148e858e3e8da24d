/*
 * Lets callers switch a search list in and out of edit mode and read that mode.
 */
package com.ebay.app.adapters;

public interface SearchAdapterInterface  {
	public void setEditMode(boolean val);
	public boolean getEditMode();
}
