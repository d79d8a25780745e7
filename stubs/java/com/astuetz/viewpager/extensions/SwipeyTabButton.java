// Stand-in for the android-viewpagertabs extensions (not served by any registry): a plain button used as a swipey tab.
package com.astuetz.viewpager.extensions;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class SwipeyTabButton extends Button {

	public SwipeyTabButton(Context context) {
		super(context);
	}

	public SwipeyTabButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
