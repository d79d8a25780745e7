/*
 * Builds the buttons of a fixed three-tab strip from two parallel arrays, one of icon resources
 * and one of labels, indexed by tab position.
 */
package com.velveria.mydespar.adapters;

import android.app.Activity;
import android.view.View;

import com.astuetz.viewpager.extensions.TabsAdapter;
import com.astuetz.viewpager.extensions.ViewPagerTabButton;
import com.velveria.mydespar.R;
import com.velveria.utils.Utils;

import java.util.Locale;

public class FixedIconTabsAdapter implements TabsAdapter {

	private Activity mContext;
	
	private int[] mIcons = {R.drawable.ic_tab_offer,  R.drawable.ic_tab_info, R.drawable.ic_tab_clock};
	private String[] mTexts = {"Volantino", "Informazioni", "Orari"};
	
	public FixedIconTabsAdapter(Activity ctx){
		mContext = ctx;
	}
	
	@Override
	public View getView(int position) {
		ViewPagerTabButton tab = (ViewPagerTabButton) mContext.getLayoutInflater().inflate(R.layout.tab_fixed_icon,null);

		// Positions past the arrays get the inflated button with no icon or text set.
		if(position < mIcons.length) {
			// Screens wider than 480 pixels get the upper-cased label with the icon on the left.
			// Narrower screens get the icon on top and a text size of 1, so the label practically
			// disappears.
			if (Utils.GetScreenSize(mContext).x > 480) {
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
