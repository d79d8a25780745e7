// Stand-in for the android-viewpagertabs extensions (not served by any registry): a row of equal-width tabs, one per pager page, that follows the ViewPager.
package com.astuetz.viewpager.extensions;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class FixedTabsView extends LinearLayout {

	private TabsAdapter adapter;
	private ViewPager pager;

	public FixedTabsView(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
	}

	public FixedTabsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	public void setAdapter(TabsAdapter adapter) {
		this.adapter = adapter;
		buildTabs();
	}

	public void setViewPager(ViewPager pager) {
		this.pager = pager;
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				selectTab(position);
			}
		});
		buildTabs();
	}

	/** One tab per page of the pager, taken from the adapter; a click on a tab selects its page. */
	private void buildTabs() {
		removeAllViews();
		if (adapter == null || pager == null || pager.getAdapter() == null)
			return;
		int count = pager.getAdapter().getCount();
		for (int i = 0; i < count; i++) {
			final int position = i;
			View tab = adapter.getView(i);
			tab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pager.setCurrentItem(position);
				}
			});
			addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		}
		selectTab(pager.getCurrentItem());
	}

	private void selectTab(int position) {
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).setSelected(i == position);
	}
}
