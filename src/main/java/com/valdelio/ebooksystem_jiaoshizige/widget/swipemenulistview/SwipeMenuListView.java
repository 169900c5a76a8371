/*
 * A ListView that wraps any adapter so each row is a horizontal LinearLayout holding the adapter's
 * own view. The single row at openPosition also gets its menu buttons. smoothOpenMenu sets that
 * position and redraws. addMenu asks the SwipeMenuCreator to fill a fresh SwipeMenu for the row's
 * view type, and wires each button to clear openPosition, call the listener and redraw. At most
 * one row's menu is open at a time.
 */
package com.valdelio.ebooksystem_jiaoshizige.widget.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A list whose rows each have a menu of buttons beside them, shown when the row's menu is opened.
 * A tap on a button closes the menu and tells the listener the row and the button's index.
 */
public class SwipeMenuListView extends ListView {

	public interface OnMenuItemClickListener {
		boolean onMenuItemClick(int position, SwipeMenu menu, int index);
	}

	private SwipeMenuCreator menuCreator;
	private OnMenuItemClickListener onMenuItemClickListener;
	/**
	 * -1 means no menu is open; other values are adapter positions.
	 */
	private int openPosition = -1;

	public SwipeMenuListView(Context context) {
		super(context);
	}

	public SwipeMenuListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMenuCreator(SwipeMenuCreator menuCreator) {
		this.menuCreator = menuCreator;
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
		onMenuItemClickListener = listener;
	}

	public void smoothOpenMenu(int position) {
		openPosition = position;
		// Redraws the visible rows so getView adds the menu to the new row and drops it from the
		// old one. There is no animation; the change is immediate.
		invalidateViews();
	}

	@Override
	public void setAdapter(final ListAdapter adapter) {
		// Everything but getView is delegated to the given adapter. View types pass through, so a
		// recycled row comes back only for the same type.
		super.setAdapter(new ListAdapter() {
			public boolean areAllItemsEnabled() { return adapter.areAllItemsEnabled(); }
			public boolean isEnabled(int position) { return adapter.isEnabled(position); }
			public void registerDataSetObserver(DataSetObserver observer) { adapter.registerDataSetObserver(observer); }
			public void unregisterDataSetObserver(DataSetObserver observer) { adapter.unregisterDataSetObserver(observer); }
			public int getCount() { return adapter.getCount(); }
			public Object getItem(int position) { return adapter.getItem(position); }
			public long getItemId(int position) { return adapter.getItemId(position); }
			public boolean hasStableIds() { return adapter.hasStableIds(); }
			public int getItemViewType(int position) { return adapter.getItemViewType(position); }
			public int getViewTypeCount() { return adapter.getViewTypeCount(); }
			public boolean isEmpty() { return adapter.isEmpty(); }

			public View getView(int position, View convertView, ViewGroup parent) {
				// A recycled row is reused, and its first child is the previous content view,
				// which is handed back to the wrapped adapter as convertView.
				LinearLayout row = convertView instanceof LinearLayout ? (LinearLayout) convertView : new LinearLayout(getContext());
				View oldContent = row.getChildCount() > 0 ? row.getChildAt(0) : null;
				// Clearing removes any menu buttons left from an earlier open row.
				row.removeAllViews();
				// A width of 0 with weight 1 lets the content take whatever space the menu buttons
				// leave.
				row.addView(adapter.getView(position, oldContent, row), new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
				if (position == openPosition && menuCreator != null) {
					addMenu(row, position, adapter.getItemViewType(position));
				}
				return row;
			}
		});
	}

	private void addMenu(LinearLayout row, final int position, int viewType) {
		// A new menu with new buttons is built every time the open row is drawn.
		final SwipeMenu menu = new SwipeMenu(viewType);
		menuCreator.create(menu);
		for (int i = 0; i < menu.getMenuItems().size(); i++) {
			final int index = i;
			SwipeMenuItem item = menu.getMenuItems().get(i);
			item.view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Cleared before the listener runs, so a listener can open another row through
					// smoothOpenMenu and the redraw below shows that row.
					openPosition = -1;
					if (onMenuItemClickListener != null) {
						// The listener's boolean result is ignored; the menu closes either way.
						onMenuItemClickListener.onMenuItemClick(position, menu, index);
					}
					invalidateViews();
				}
			});
			row.addView(item.view, new LinearLayout.LayoutParams(item.width, LayoutParams.MATCH_PARENT));
		}
	}
}
