/*
 * Sets up one menu button, a centred TextView, plus the width that SwipeMenuListView uses when it
 * lays the button out beside the row.
 */
package com.valdelio.ebooksystem_jiaoshizige.widget.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.TextView;

/**
 * One button of a row's menu.
 */
public class SwipeMenuItem {
	final TextView view;
	/**
	 * Passed as the button's layout width; if left at 0 the button gets no width.
	 */
	int width;

	public SwipeMenuItem(Context context) {
		view = new TextView(context);
		view.setGravity(Gravity.CENTER);
	}

	public void setBackground(Drawable background) {
		view.setBackgroundDrawable(background);
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setTitleColor(int color) {
		view.setTextColor(color);
	}

	public void setTitle(String title) {
		view.setText(title);
	}

	public void setTitleSize(int size) {
		view.setTextSize(size);
	}
}
