package com.selmedex.mrhelper.ui.common.widget.swipemenulistview;

/**
 * Fills the swipe menu of the rows of one view type.
 */
public interface SwipeMenuCreator {
	void create(SwipeMenu menu);
}
