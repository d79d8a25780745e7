/*
 * Supplies two FragmentListPdv pages. Position 0 gets the Pdv list passed to the constructor with
 * mode MODE_NEARBY. Position 1 gets the list from AppDbHelper.GetPdvList with mode
 * MODE_CATEGORIZED. The page count is whatever length the constructor receives, so it must be at
 * most two.
 */
package com.velveria.mydespar.adapters;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragment;
import com.velveria.mydespar.classes.AppDbHelper;
import com.velveria.mydespar.entity.Pdv;
import com.velveria.mydespar.fragments.FragmentListPdv;

import java.util.ArrayList;

public class PdvListPagerAdapter extends FragmentPagerAdapter{
	private int mLength = 0;
	private ArrayList<Pdv> pdvArray;
	private int currentPosition;
	protected transient SherlockFragment mContext;
	
	public PdvListPagerAdapter(FragmentManager fm, SherlockFragment context, int length, ArrayList<Pdv> array) {
		super(fm);
		mContext = context;
		mLength = length;
		pdvArray = array;
	}

	@Override
	public void startUpdate(View container) {

	}

	@Override
	public void destroyItem(View container, int position, Object view) {
		((ViewPager) container).removeView((View) view);
	}

	@Override
	public void finishUpdate(View container) {

	}

	@Override
	public int getCount() {
		return mLength;
	}

	/**
	 * No adapter state is saved, and restoreState below ignores whatever it is given.
	 */
	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public Fragment getItem(int position) {
		Fragment f = null;
		Bundle args = new Bundle();
		currentPosition = position;
		switch (position) {
		case 0: {
			f = new FragmentListPdv();
			// Both pages pass their list under PDV_ARRAY and a MODE string under the same keys, so
			// FragmentListPdv reads one set of keys for either page.
			args.putSerializable(FragmentListPdv.PDV_ARRAY, pdvArray);
			args.putString(FragmentListPdv.MODE, FragmentListPdv.MODE_NEARBY);
			f.setArguments(args);
		}
			break;
		case 1: {
			f = new FragmentListPdv();
			// This page loads its list from AppDbHelper each time the pager creates it, rather
			// than using the constructor's array.
			args.putSerializable(FragmentListPdv.PDV_ARRAY, AppDbHelper.GetPdvList());
			args.putString(FragmentListPdv.MODE, FragmentListPdv.MODE_CATEGORIZED);
			f.setArguments(args);
		}
			break;
		// Any position above 1 throws, so a constructor length above two fails when the pager asks
		// for the third page.
		default:
			throw new IllegalArgumentException("not this many fragments: "
					+ position);
		}

		return f;
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {

	}
}
