package com.selmedex.mrhelper.ui.common.widget.wheel.adapters;

import android.content.Context;

/**
 * Wheel items from an array, each shown by its toString.
 */
public class ArrayWheelAdapter<T> {
	private T[] items;

	public ArrayWheelAdapter(Context context, T[] items) {
		this.items = items;
	}

	public int getItemsCount() {
		return items.length;
	}

	public String getItemText(int index) {
		return items[index].toString();
	}
}
