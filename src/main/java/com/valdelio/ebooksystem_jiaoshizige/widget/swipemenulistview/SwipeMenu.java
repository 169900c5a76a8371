/*
 * Holds the buttons a SwipeMenuCreator adds for one row, tagged with the row's adapter view type
 * so the creator can build a different menu per type. Only classes in this package can construct
 * one.
 */
package com.valdelio.ebooksystem_jiaoshizige.widget.swipemenulistview;

import java.util.ArrayList;
import java.util.List;

/**
 * The menu of one row, for the row's view type.
 */
public class SwipeMenu {
	private final int viewType;
	private final List<SwipeMenuItem> menuItems = new ArrayList<SwipeMenuItem>();

	SwipeMenu(int viewType) {
		this.viewType = viewType;
	}

	public int getViewType() {
		return viewType;
	}

	public void addMenuItem(SwipeMenuItem item) {
		menuItems.add(item);
	}

	List<SwipeMenuItem> getMenuItems() {
		return menuItems;
	}
}
