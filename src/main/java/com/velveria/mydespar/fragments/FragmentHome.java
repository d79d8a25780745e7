/*
 * Home screen. It inflates the home layout, turns off the action bar's indeterminate progress, and
 * makes the flyer button ask the host ActivityMain to display the "negozi" section with index 2.
 * Once the activity is created, it places a showcase hint over the action bar home control. The
 * host must be ActivityMain, because the click handler casts to it.
 */
package com.velveria.mydespar.fragments;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.espian.showcaseview.ShowcaseView;
import com.espian.showcaseview.ShowcaseView.ConfigOptions;
import com.espian.showcaseview.targets.ViewTarget;
import com.velveria.mydespar.R;
import com.velveria.mydespar.activities.ActivityMain;

public class FragmentHome extends SherlockFragment {
	
	ShowcaseView sv;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View gv = inflater.inflate(R.layout.activity_home, container, false);
		
		getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
		
		gv.findViewById(R.id.sfoglia_volantino).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				Log.d(getClass().getSimpleName(),"Click");
				((ActivityMain)getActivity()).displayView("negozi", 2);
			}
		}
		);
		 
		return gv;
	}

	/**
	 * The showcase target is looked up through the activity, so it is inserted here rather than in
	 * onCreateView.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		ConfigOptions co = new ConfigOptions();

	    co.hideOnClickOutside = true;
	    // show the showcase only once
	    co.shotType = 1;
	    co.showcaseId = 1000;
	    
	    int controlId;
	    // From Honeycomb on, the native action bar's home id is used; on older versions
	    // ActionBarSherlock's own home view id is used instead.
	    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
	    	controlId = android.R.id.home;
 		else
 			controlId = R.id.abs__home;
	    
		
		sv = ShowcaseView.insertShowcaseView(
				new ViewTarget(controlId, getActivity()), 
				getActivity(),
				R.string.showcase_title_info,
				R.string.showcase_home_description,
				co
				);
	}
}
