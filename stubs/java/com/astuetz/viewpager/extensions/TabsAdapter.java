// Stand-in for the android-viewpagertabs extensions (not served by any registry): gives the tab view for each pager page.
package com.astuetz.viewpager.extensions;

import android.view.View;

public interface TabsAdapter {

	View getView(int position);
}
