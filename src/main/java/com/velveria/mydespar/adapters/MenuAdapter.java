/*
 * Merges several per-section ArrayAdapters into one flat list, where each section contributes a
 * header row followed by its entries. Sections keep insertion order through the LinkedHashMap, and
 * headers holds the titles in the same order, so a section's index matches its header row.
 * getItem, getItemViewType and getView all use the same walk: each section's size (entries plus
 * one header) is subtracted from the position until the position falls inside a section.
 */
package com.velveria.mydespar.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velveria.mydespar.MyDesparApplication.MenuEntry;
import com.velveria.mydespar.R;

import java.util.LinkedHashMap;
import java.util.Map;

public class MenuAdapter extends BaseAdapter {
	public final Map<String, ArrayAdapter <MenuEntry>> sections = new LinkedHashMap<String,ArrayAdapter< MenuEntry>>();
	public final ArrayAdapter<String> headers;
	public final static int TYPE_SECTION_HEADER = 0;
	Context context;
	public MenuAdapter(Context context) {
	    this.context = context;
	    headers = new ArrayAdapter<String>(context, R.layout.row_menu_header);
	}

	/**
	 * A repeated title replaces its adapter in the map, while headers gains a second row.
	 */
	public void addSection(String section, ArrayAdapter <MenuEntry> adapter) {
	    headers.add(section);
	    sections.put(section, adapter);
	}

	/**
	 * Example with section A holding 2 entries and section B holding 3. Position 4 is not inside A
	 * (size 3), so it becomes 1 in B and returns B's entry 0. Position 3 becomes 0 in B and
	 * returns the title "B". Positions past the end return null.
	 */
	public Object getItem(int position) {
	    for (Object section : this.sections.keySet()) {
	        ArrayAdapter<MenuEntry> adapter =  sections.get(section);
	        int size = adapter.getCount() + 1;
	        
	        // check if position inside this section 
	        if (position == 0) return section;
	        if (position < size) return adapter.getItem(position - 1);

	        // otherwise jump into next section
	        position -= size;
	    }
	    return null;
	}

	public int getCount() {
	    // total together all sections, plus one for each section header
	    int total = 0;
	    for (ArrayAdapter<MenuEntry> adapter : sections.values())
	        total += adapter.getCount() + 1;
	    return total;
	}

	/**
	 * View types are numbered 0 for headers, then one block per section, offset by the type counts
	 * of the sections before it.
	 */
	@Override
	public int getViewTypeCount() {
	    // assume that headers count as one, then total all sections
	    int total = 1;
	    for (ArrayAdapter<MenuEntry> adapter : sections.values())
	        total += adapter.getViewTypeCount();
	    return total;
	}

	@Override
	public int getItemViewType(int position) {
	    // Entry types start at 1 because 0 is reserved for headers. With A and B each having one
	    // view type, A's entries get type 1 and B's get type 2. A position past the end returns
	    // -1.
	    int type = 1;
	    for (Object section : this.sections.keySet()) {
	        ArrayAdapter<MenuEntry> adapter =  sections.get(section);
	        int size = adapter.getCount() + 1;

	        if (position == 0) return TYPE_SECTION_HEADER;
	        if (position < size) return type + adapter.getItemViewType(position - 1);

	        // otherwise jump into next section
	        position -= size;
	        type += adapter.getViewTypeCount();
	    }
	    return -1;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    int sectionnum = 0;
	    for (Object section : this.sections.keySet()) {
	        ArrayAdapter<MenuEntry> adapter =  sections.get(section);
	        int size = adapter.getCount() + 1;

	        // Header rows are drawn by the headers adapter at this section's index, using the
	        // row_menu_header layout.
	        if (position == 0) return headers.getView(sectionnum, convertView,  parent);
	        if (position < size) {
	        	// The cast requires every section's row layout to be a TextView.
	        	TextView view = (TextView)adapter.getView(position - 1, convertView, parent);
	            MenuEntry entry = adapter.getItem(position - 1);
	            
	            // IconName is looked up as a drawable in this app's package. An unknown name
	            // yields 0, which sets no left drawable.
	            view.setCompoundDrawablesWithIntrinsicBounds(
	            		context.getResources().getIdentifier(entry.IconName, "drawable", context.getPackageName()), 0, 0, 0);

	            return view;
	        }
	        // otherwise jump into next section
	        position -= size;
	        sectionnum++;
	    }
	    return null;
	}

	@Override
	public long getItemId(int position) {
	    return position;
	}

}
