/*
 * Builds the swipey tab buttons for the two-page Pdv list. The first tab is labelled from
 * pdvs_near_you or search_results depending on isSearchResult, and the second always from
 * all_pdvs.
 */
package com.velveria.mydespar.adapters;

import android.annotation.SuppressLint;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragment;
import com.astuetz.viewpager.extensions.SwipeyTabButton;
import com.astuetz.viewpager.extensions.TabsAdapter;
import com.velveria.mydespar.R;

public class PdvListTabsAdapter implements TabsAdapter {

	private SherlockFragment mContext;
	private String[] mTitles;

	public PdvListTabsAdapter(SherlockFragment ctx, Boolean isSearchResult) {
		mContext = ctx;
		
		// isSearchResult is a boxed Boolean, so passing null throws on unboxing in this
		// comparison.
		if (isSearchResult==false)
			mTitles = new String[] {mContext.getString(R.string.pdvs_near_you), mContext.getString(R.string.all_pdvs)};
		else
			mTitles = new String[] {mContext.getString(R.string.search_results), mContext.getString(R.string.all_pdvs)};
	}

	@SuppressLint("DefaultLocale")
	@Override
	public View getView(int position) {
		SwipeyTabButton tab = (SwipeyTabButton) mContext.getSherlockActivity()
				.getLayoutInflater().inflate(R.layout.tab_swipey, null);

		if (position < mTitles.length) {
			// toUpperCase without a locale uses the device default, which the DefaultLocale
			// suppression above accepts.
			tab.setText(mTitles[position].toUpperCase());
		}
		return tab;
	}

}
