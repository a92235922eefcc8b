package com.selmedex.mrhelper.common.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Soft keyboard of an activity's window.
 */
public class KeyboardUtil {

	public static void hideKeyboard(Activity activity) {
		View focus = activity.getCurrentFocus();
		if (focus != null) {
			((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	/** True while the visible part of the window is shorter than the screen by more than a quarter. */
	public static boolean isKeyboardShow(Activity activity) {
		View root = activity.getWindow().getDecorView();
		Rect visible = new Rect();
		root.getWindowVisibleDisplayFrame(visible);
		return root.getHeight() - visible.bottom > root.getHeight() / 4;
	}
}
