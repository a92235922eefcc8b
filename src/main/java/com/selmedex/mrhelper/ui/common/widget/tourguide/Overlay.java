package com.selmedex.mrhelper.ui.common.widget.tourguide;

import android.view.animation.Animation;

/**
 * 指南的遮罩层：背景色（ARGB）及出现、消失动画，目标控件处留空
 */
public class Overlay {
	public enum Style {
		Rectangle
	}

	int mBackgroundColor;
	Animation mEnterAnimation, mExitAnimation;

	public Overlay setStyle(Style style) {
		return this;
	}

	public Overlay setEnterAnimation(Animation animation) {
		mEnterAnimation = animation;
		return this;
	}

	public Overlay setExitAnimation(Animation animation) {
		mExitAnimation = animation;
		return this;
	}

	public Overlay setBackgroundColor(int color) {
		mBackgroundColor = color;
		return this;
	}
}
