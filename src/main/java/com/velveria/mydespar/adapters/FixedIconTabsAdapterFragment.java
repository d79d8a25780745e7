/*
 * Builds the same three icon tabs as the Activity-based adapter, but reaches the inflater, screen
 * size and resources through a SherlockFragment. It therefore works only while that fragment is
 * attached and has created its view.
 */
package com.velveria.mydespar.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragment;
import com.astuetz.viewpager.extensions.TabsAdapter;
import com.astuetz.viewpager.extensions.ViewPagerTabButton;
import com.velveria.mydespar.R;
import com.velveria.utils.Utils;

import java.util.Locale;

public class FixedIconTabsAdapterFragment implements TabsAdapter {

	private SherlockFragment mContext;
	
	private int[] mIcons = {R.drawable.ic_tab_offer,  R.drawable.ic_tab_info, R.drawable.ic_tab_clock};
	private String[] mTexts = {"Volantino", "Informazioni", "Orari"};
	
	public FixedIconTabsAdapterFragment(SherlockFragment ctx){
		mContext = ctx;
	}
	
	@Override
	public View getView(int position) {
		// Fragment.getView() is null until the fragment's view exists, so calling this before then
		// throws a NullPointerException.
		LayoutInflater inflater = (LayoutInflater) mContext.getView().getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewPagerTabButton tab = (ViewPagerTabButton) inflater.inflate(R.layout.tab_fixed_icon,null);

		if(position < mIcons.length) {
			// The 480-pixel width check picks the layout: label with left icon above it, or top
			// icon with a size-1 label at or below it.
			if (Utils.GetScreenSize(mContext.getSherlockActivity()).x > 480) {
				tab.setText(mTexts[position].toUpperCase(Locale.ITALY));
				tab.setCompoundDrawablesWithIntrinsicBounds( mContext.getResources().getDrawable(mIcons[position]), null, null, null);
				tab.setPadding(tab.getPaddingTop(), tab.getPaddingTop(), 0, tab.getPaddingTop());
			}else{
				tab.setCompoundDrawablesWithIntrinsicBounds( null, mContext.getResources().getDrawable(mIcons[position]), null, null);
				tab.setTextSize(1);
			}
		}

		return tab;
	}

}
