package com.selmedex.mrhelper.ui.common.widget.swipemenulistview;

import java.util.ArrayList;
import java.util.List;

/**
 * The items shown behind one row of a SwipeMenuListView; built once per row by the SwipeMenuCreator.
 */
public class SwipeMenu {
	final List<SwipeMenuItem> items = new ArrayList<SwipeMenuItem>();
	private final int viewType;

	SwipeMenu(int viewType) {
		this.viewType = viewType;
	}

	/** The adapter's view type of the row this menu belongs to. */
	public int getViewType() {
		return viewType;
	}

	public void addMenuItem(SwipeMenuItem item) {
		items.add(item);
	}
}
