/*
 * Called by SwipeMenuListView with an empty menu each time it draws the open row.
 */
package com.valdelio.ebooksystem_jiaoshizige.widget.swipemenulistview;

/**
 * Fills the menu of a row.
 */
public interface SwipeMenuCreator {
	void create(SwipeMenu menu);
}
