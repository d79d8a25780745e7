// Stand-in for the android-viewpagertabs extensions (not served by any registry): a plain button used as a fixed tab.
package com.astuetz.viewpager.extensions;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class ViewPagerTabButton extends Button {

	public ViewPagerTabButton(Context context) {
		super(context);
	}

	public ViewPagerTabButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
