package com.selmedex.mrhelper.ui.common.widget.tourguide;

/**
 * 指南的提示文字及其相对目标控件的位置（Gravity.TOP/BOTTOM）
 */
public class ToolTip {
	String mTitle;
	int mGravity;

	public ToolTip setTitle(String title) {
		mTitle = title;
		return this;
	}

	public ToolTip setGravity(int gravity) {
		mGravity = gravity;
		return this;
	}
}
