// Stand-in for ShowcaseView (not served by any registry): a plain overlay with a title and a text over the activity, optionally shown only once.
package com.espian.showcaseview;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.espian.showcaseview.targets.ViewTarget;

public class ShowcaseView extends FrameLayout {

	/** shotType: the showcase with this showcaseId is shown only once, ever. */
	public static final int TYPE_ONE_SHOT = 1;

	/** SharedPreferences file, and key prefix (followed by the showcaseId), of the one-shot showcases already shown. */
	public static final String PREFS_NAME = "showcase_internal";
	public static final String PREF_SHOWN_PREFIX = "hasShot";

	public static class ConfigOptions {
		public boolean hideOnClickOutside;
		public int shotType;
		public int showcaseId;
	}

	private ShowcaseView(Context context) {
		super(context);
	}

	/**
	 * Adds the overlay (the plain overlay does not point at the target) to the activity's content and returns it; returns null and adds nothing
	 * when a one-shot showcase with this id was already shown.
	 */
	public static ShowcaseView insertShowcaseView(ViewTarget target, Activity activity, int titleResId,
			int detailResId, ConfigOptions options) {
		SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String shownKey = PREF_SHOWN_PREFIX + options.showcaseId;
		if (options.shotType == TYPE_ONE_SHOT) {
			if (prefs.getBoolean(shownKey, false))
				return null;
			prefs.edit().putBoolean(shownKey, true).commit();
		}

		ShowcaseView view = new ShowcaseView(activity);
		view.setBackgroundColor(Color.argb(0xcc, 0, 0, 0));

		LinearLayout texts = new LinearLayout(activity);
		texts.setOrientation(LinearLayout.VERTICAL);
		TextView title = new TextView(activity);
		title.setTextColor(Color.WHITE);
		title.setTextSize(24);
		title.setText(titleResId);
		TextView detail = new TextView(activity);
		detail.setTextColor(Color.WHITE);
		detail.setText(detailResId);
		texts.addView(title);
		texts.addView(detail);
		view.addView(texts, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

		if (options.hideOnClickOutside) {
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((ShowcaseView) v).hide();
				}
			});
		}
		activity.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		return view;
	}

	/** Takes the overlay off the screen. */
	public void hide() {
		if (getParent() instanceof ViewGroup)
			((ViewGroup) getParent()).removeView(this);
	}
}
