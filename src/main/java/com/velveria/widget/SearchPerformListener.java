/*
 * Callback that MenuItemSearchAction calls with the field's text on an editor action.
 */
package com.velveria.widget;

public interface SearchPerformListener 
{
	public void performSearch(String query);
}
