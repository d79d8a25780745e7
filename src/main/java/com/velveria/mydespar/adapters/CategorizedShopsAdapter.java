/*
 * Extends the shop list adapter so that each batch added through addAll is first ordered by
 * Provincia using ShopsProvinciaComparator. The sorted batch is then appended through the parent,
 * which also notifies the list.
 */
package com.velveria.mydespar.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.velveria.mydespar.entity.Pdv;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class CategorizedShopsAdapter extends ShopsAdapter {
	private LayoutInflater mInflater;
	private Context mContext;
	private ShopsProvinciaComparator myShopsProvinciaComparator;
	private List<Pdv> itemList;
	
	public CategorizedShopsAdapter(Context context, ListView listView,
			List<Pdv> results) {
		super(context, listView, results);
		mContext = context;
		mInflater = LayoutInflater.from(context);
		itemList = results;
		myShopsProvinciaComparator = new ShopsProvinciaComparator();
	}
	
	/**
	 * The incoming collection is sorted in place, so it must really be a List or the cast throws
	 * ClassCastException. Each batch is sorted on its own, and rows already shown are not merged
	 * into the new order. The lock is on the same list object the parent locks, so the parent's
	 * nested synchronized re-enters instead of blocking.
	 */
	public void addAll(Collection<? extends Pdv> collection) {		
		synchronized (itemList) {
			Collections.sort((List<Pdv>)collection, myShopsProvinciaComparator);
			super.addAll(collection);
	    }		 
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        return null;
	}
	
	static class ViewHolder {
		TextView shopTitle;
		TextView shopIndirizzo;
		View ll_header_category;
		TextView tv_label_category;
		TextView shopProvincia;
	}
}
