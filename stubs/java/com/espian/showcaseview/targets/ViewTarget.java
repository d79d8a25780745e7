// Stand-in for ShowcaseView (not served by any registry): names the view a showcase is about, by id in an activity.
package com.espian.showcaseview.targets;

import android.app.Activity;
import android.view.View;

public class ViewTarget {

	private final int viewId;
	private final Activity activity;

	public ViewTarget(int viewId, Activity activity) {
		this.viewId = viewId;
		this.activity = activity;
	}

	/** The target view, or null when the activity has no view with that id. */
	public View getView() {
		return activity.findViewById(viewId);
	}
}
