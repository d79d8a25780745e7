/*
 * Pages through the public Gifts list, building one FragmentGiftDetail per position. Every
 * fragment it creates is remembered so that removeAllfragments can later detach them all from the
 * FragmentManager and leave the pager empty.
 */
package com.velveria.mydespar.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;

import com.velveria.mydespar.entity.Gift;
import com.velveria.mydespar.fragments.FragmentGiftDetail;
import com.viewpagerindicator.IconPagerAdapter;

import java.util.ArrayList;
import java.util.Iterator;

public class FragmentGiftsGalleryAdapter extends FragmentPagerAdapter implements IconPagerAdapter{

	/**
	 * Must be set before the pager asks for pages; while it is null, getCount reports zero.
	 */
	public ArrayList<Gift> Gifts;
	private ArrayList<Fragment> mFragmentList;
	public String UrlAddition = "";
	private FragmentManager fm;
	
	public FragmentGiftsGalleryAdapter(FragmentManager fm) {
		super(fm);
		Log.d("FragmentGiftsGalleryAdapter", "FragmentGiftsGalleryAdapter create");
		this.fm = fm;
		mFragmentList = new ArrayList<Fragment>();
	}

	@Override
	public Fragment getItem(int position) {
		Fragment f;
		
		// FragmentPagerAdapter calls this only when it finds no existing fragment for the
		// position, so each newly created fragment is recorded here.
		f =  FragmentGiftDetail.newInstance((Gifts.get(position)));

		mFragmentList.add(f);
		return f;
	}

	@Override
	public int getCount() {
		return Gifts == null ? 0 : Gifts.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return "";
	}

	@Override
	public int getIconResId(int index) {
		return 0;
	}
	
	/**
	 * Returning POSITION_NONE makes the pager drop every page on notifyDataSetChanged and rebuild
	 * it, instead of keeping old pages.
	 */
	public int getItemPosition(Object object) {
		return POSITION_NONE;
    }
	
	public void removeAllfragments(){
		Log.d("FragmentGiftsGalleryAdapter", "FragmentGiftsGalleryAdapter removeAllfragments");
		if (mFragmentList != null) {
			Iterator<Fragment> fragIT = mFragmentList.iterator();
			while (fragIT.hasNext()){
				Fragment f = fragIT.next();
				Log.d("FragmentGiftsGalleryAdapter", "FragmentGiftsGalleryAdapter remove fragment "+ f.getId());
				// commitAllowingStateLoss lets each removal run even after the host's state has
				// been saved.
				fm.beginTransaction().remove(f).commitAllowingStateLoss();
			}
			mFragmentList.clear();
			if (Gifts != null)
				Gifts.clear();
			// With Gifts null, getCount returns 0 before the notify, so the pager ends up with no
			// pages.
			Gifts = null;
			this.notifyDataSetChanged();
		}
	}
}
