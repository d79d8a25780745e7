/*
 * Backs a ListView with a list of Pdv that the caller supplies and the adapter then changes in
 * place, so the caller's list and getInternalList always show the same entries. Adding or clearing
 * entries notifies the list. Rows alternate between two view types by position parity.
 */
package com.velveria.mydespar.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velveria.mydespar.entity.Pdv;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class ShopsAdapter extends BaseAdapter {
	protected static final int ROW_EVEN = 0;
	protected static final int ROW_ODD = 1;
	private LayoutInflater mInflater;
	private Context mContext;
	private List<Pdv> itemList;
	private int mEvenColor;
	private int mOddColor;
	protected boolean isFirstTimePerformed = true;
	protected int lastPositionChecked;
	protected ListView mListView;

	public ShopsAdapter(Context context, ListView listView,
			List<Pdv> results) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		itemList = results;
		mListView = listView;
	}

	/**
	 * A single add notifies at once. The bulk versions call this for each item and then notify
	 * once more at the end.
	 */
	public void add(Pdv shop) {
		itemList.add(shop);
		this.notifyDataSetChanged();
	}

	public void addAll(Collection<? extends Pdv> collection) {
		// Locks on the list object itself, the same monitor that subclasses lock, so a nested lock
		// from a subclass re-enters instead of blocking.
		synchronized (itemList) {
	        Iterator<? extends Pdv> i = collection.iterator();
	        while (i.hasNext()) {
	            add(i.next());
	        }
	        this.notifyDataSetChanged();
	     }
	}

	public void addAll(Pdv[] items) {
		synchronized (itemList) {
		    for (Pdv item : items) {
		        add(item);        
		    }
	        this.notifyDataSetChanged();
	     }
	}

	/**
	 * Returns the live list; changes made through it appear in the ListView only after
	 * notifyDataSetChanged.
	 */
	public List<Pdv> getInternalList() {
		return itemList;
	}
	
	public void clear() {
		itemList.clear();
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return itemList.size();
	}

	public int size() {
		return itemList.size();
	}

	@Override
	public Pdv getItem(int position) {
		return itemList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        return null;
	}

	/**
	 * The two types make the ListView recycle even rows only into even rows and odd rows only into
	 * odd rows.
	 */
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// For example, position 4 gives ROW_EVEN (0) and position 7 gives ROW_ODD (1); the
		// constants double as the remainder values.
		return (position % 2 == ROW_EVEN) ? ROW_EVEN : ROW_ODD;
	}
	
	static class ViewHolder {
		TextView shopTitle;
		TextView shopIndirizzo;
		TextView shopProvincia;
		TextView tv_distanza;
	}
}
