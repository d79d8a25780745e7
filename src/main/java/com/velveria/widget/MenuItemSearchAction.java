/*
 * Turns an autocomplete text field into the collapsible action view of a search item that it adds
 * to the given menu. The query field carries text between visits. Expanding copies query into the
 * field and shows the keyboard. Collapsing copies the field back into query and hides the
 * keyboard. An editor action copies the text, passes it to the SearchPerformListener and collapses
 * the item, and a released Back key also collapses it.
 */
package com.velveria.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.MenuItem.OnActionExpandListener;
import com.velveria.mydespar.R;

/**
 * Implements a search in the actionbar
 */
public class MenuItemSearchAction extends AutoCompleteTextView {

	/**
	 * Holds the text while the view is collapsed. It is written on collapse, on an editor action
	 * and by setExistingQuery, and read back into the field on expand.
	 */
	private String query;
	private Context context;
	private MenuItem searchItem;
	private MenuItemSearchAction currentIstance;
	private Button deleteFieldButton;
	
	private SearchPerformListener searchPerformListener;

	/**
	 * Constructor
	 * 
	 * @param cont
	 * @param menu
	 * @param listener
	 */
	public MenuItemSearchAction(Context cont, Menu menu, SearchPerformListener listener) {
		super(cont);
		this.searchPerformListener = listener;
		this.context = cont;
		query = "";
		currentIstance = this;
		
		// build the action item
		createMenuItem(menu);

		// setup the autocompletetextview.
		this.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		this.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		this.setMaxLines(1);
		this.setBackgroundColor(Color.WHITE);
		this.setTextColor(Color.BLACK);

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT); 
		layoutParams.setMargins(2, 12, 2, 12);
		// Replaces the ActionBar layout params set inside createMenuItem, because that call runs
		// first; the margins are in pixels.
		this.setLayoutParams(layoutParams);
		
		deleteFieldButton = new Button(cont);
        deleteFieldButton.setGravity(2);
    	deleteFieldButton.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
    			currentIstance.setExistingQuery("");
            }
        });
	}

	/**
	 * Create the action item and set the proper event listeners for it.
	 * 
	 * @param menu
	 */
	private void createMenuItem(Menu menu) {

		// setup the search action text field.
		this.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.FILL_PARENT, ActionBar.LayoutParams.FILL_PARENT));
		this.setHint(R.string.menu_item_search_action_hint);
		
		// The title string resource id also serves as the item id, with order 3 and no group.
		searchItem = menu.add(Menu.NONE, R.string.menu_item_search_action_menu_text, 3, R.string.menu_item_search_action_menu_text);
		searchItem.setActionView(this);
		// COLLAPSE_ACTION_VIEW shows the item as an icon until it is tapped, and that tap is what
		// fires the expand and collapse callbacks below.
		searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		searchItem.setIcon(R.drawable.ic_action_search);
		searchItem.setTitle(R.string.menu_item_search_action_menu_text);
		
		// Setup the action with the listeners.
		searchItem.setOnActionExpandListener(new OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				setText(query);
				setSelection(getText().length());
                requestFocus();
                requestFocusFromTouch();
                setHint(R.string.menu_item_search_action_hint);
                
				// show keyboard
				postDelayed(new Runnable() {
					@Override
					public void run() {
						setText(query);
		                setSelection(getText().length());
		                requestFocus();
		                setHint(R.string.menu_item_search_action_hint);
		                requestFocusFromTouch();
						InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
			            imm.toggleSoftInputFromWindow(MenuItemSearchAction.this.getWindowToken(), InputMethodManager.SHOW_FORCED, 0);
					}
				}, 200);
				
				return true;
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {

				// Saving the text here lets the next expand restore it. For example, type "abc",
				// collapse and reopen, and the field shows "abc" with the selection at 3, after
				// the c.
				query = getText().toString();

				InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
	            imm.hideSoftInputFromWindow(MenuItemSearchAction.this.getWindowToken(), 0);
	            return true;
			}
		});

		this.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {

				// any editor action runs the search and collapses the field
					query = currentIstance.getText().toString();
					// The listener is stored without a check, so it must be non-null when an
					// editor action fires.
					searchPerformListener.performSearch(query);
					// Collapsing runs onMenuItemActionCollapse, which saves the same text again
					// and hides the keyboard.
					searchItem.collapseActionView();
					return true;
			}		
		});
	}

	/**
	 * Both branches set the same icon; only the item's enabled state differs.
	 */
	public void enableDisableSearchButton(boolean enableDisable){
		if (enableDisable) {
			searchItem.setIcon(R.drawable.ic_action_search);
			searchItem.setEnabled(true);
		} else {
			searchItem.setIcon(R.drawable.ic_action_search);
			searchItem.setEnabled(false);
		}
	}
	
	/**
	 * Get the action item
	 * @return the search menu item
	 */
	public MenuItem getMenuItem() { return searchItem; }

	/**
	 * Captures the BACK button press.
	 */
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {

		// Testing for ACTION_UP means one Back press collapses the item once, not on both down and
		// up.
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP){	
			searchItem.collapseActionView();
		 }

		return super.dispatchKeyEvent(event);
	}
	
	 /**
     * Expands the search action view.
     */
    public void performSearch() {
        // Only expands the item, which fires the expand callback; the listener is not called here.
        if (searchItem != null) {
        	searchItem.expandActionView();
        }
    }
    
    public void setExistingQuery(String text){
		// Setting query matters while the item is collapsed, because expanding overwrites the
		// field with query.
		this.query = text;
		this.setText(text);
	}
}
