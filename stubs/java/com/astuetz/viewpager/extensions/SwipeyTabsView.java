// Stand-in for the android-viewpagertabs extensions (not served by any registry): the swipey tab strip, here the same plain row of tabs as FixedTabsView.
package com.astuetz.viewpager.extensions;

import android.content.Context;
import android.util.AttributeSet;

public class SwipeyTabsView extends FixedTabsView {

	public SwipeyTabsView(Context context) {
		super(context);
	}

	public SwipeyTabsView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
