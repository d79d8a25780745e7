/*
 * Base class for pagers whose pages are plain views: subclasses supply the page count and a
 * createView that may reuse an old page. A page is matched to the pager's object by identity. When
 * a page is destroyed, its image is cleared, up to five page views are kept in mRecycled, and the
 * page is removed from the pager.
 */
package com.velveria.mydespar.adapters;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.velveria.mydespar.R;

import java.util.ArrayList;

public abstract class PagerBaseAdapter extends PagerAdapter
{
	public abstract int getCount();
	public abstract View createView(ViewGroup container, View convertView, int position);
	
	private ArrayList<View> mRecycled = new ArrayList<View>();
	
	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
		View convertView = mRecycled.isEmpty() ? null : mRecycled.remove(mRecycled.size() - 1);
		View view = createView(container, convertView, position);
		container.addView(view);
		return view;
	}

	@Override
	public boolean isViewFromObject(View view, Object object)
	{
		return view == object;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		// The pager's object must be the page view itself. The page must also contain an ImageView
		// with id pager_item_imageView whose drawable is a BitmapDrawable or null; anything else
		// makes the cast or lookup throw.
		View view = (View)object;
		ViewPager viewPager = (ViewPager) container;
		
		ImageView imageView = (ImageView) view.findViewById(R.id.pager_item_imageView);
		
		BitmapDrawable bitmapDrawable = (BitmapDrawable)imageView.getDrawable();
		
		Bitmap bitmap = null;
		if(bitmapDrawable != null) bitmap = bitmapDrawable.getBitmap();
		
		if(bitmapDrawable != null && bitmap != null && bitmap.isRecycled() == false) bitmap.recycle();
		
		// Clearing the image drops the view's reference to its bitmap before the view is cached or
		// discarded.
		imageView.setImageBitmap(null);
		
		// The cache holds at most five views; any page beyond that is only removed.
		if(mRecycled.size() < 5) mRecycled.add(view);
				
		viewPager.removeView(view);
	}
}
