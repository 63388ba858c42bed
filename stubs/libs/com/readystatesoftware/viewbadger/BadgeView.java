// Stand-in for the android-viewbadger library: a small text badge drawn over a corner of a target
// view (or of a tab's indicator), hidden until show().
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TabWidget;
import android.widget.TextView;

public class BadgeView extends TextView {
	public static final int POSITION_TOP_LEFT = 1;
	public static final int POSITION_TOP_RIGHT = 2;

	/**
	 * Replaces target in its parent with a frame holding target and the badge.
	 */
	public BadgeView(Context context, View target) {
		super(context);
		FrameLayout container = new FrameLayout(context);
		ViewGroup parent = (ViewGroup)target.getParent();
		int index = parent.indexOfChild(target);
		ViewGroup.LayoutParams lp = target.getLayoutParams();
		parent.removeView(target);
		parent.addView(container, index, lp);
		container.addView(target, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		init(container);
	}

	/**
	 * Puts the badge over the indicator view of tab index.
	 */
	public BadgeView(Context context, TabWidget target, int index) {
		super(context);
		FrameLayout container = new FrameLayout(context);
		ViewGroup indicator = (ViewGroup)target.getChildTabViewAt(index);
		indicator.addView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		init(container);
	}

	private void init(FrameLayout container) {
		float density = getResources().getDisplayMetrics().density;
		GradientDrawable background = new GradientDrawable();
		background.setColor(Color.RED);
		background.setCornerRadius(8 * density);
		setBackground(background);
		setTextColor(Color.WHITE);
		setTypeface(Typeface.DEFAULT_BOLD);
		int padding = (int)(5 * density);
		setPadding(padding, 0, padding, 0);
		setVisibility(View.GONE);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
		int margin = (int)(5 * density);
		lp.setMargins(margin, margin, margin, margin);
		container.addView(this, lp);
	}

	public void setBadgePosition(int position) {
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)getLayoutParams();
		// Any position other than POSITION_TOP_LEFT puts the badge at the top right in this stub,
		// unlike android-viewbadger, whose bottom-left, bottom-right and centre positions place it
		// elsewhere.
		lp.gravity = Gravity.TOP | (position == POSITION_TOP_LEFT ? Gravity.LEFT : Gravity.RIGHT);
		setLayoutParams(lp);
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}
}
