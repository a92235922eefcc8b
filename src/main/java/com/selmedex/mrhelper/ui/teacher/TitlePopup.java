/*
 * Shows an inflated layout in a focusable popup window placed below an anchor view, which an
 * outside touch can dismiss. The constructor reads the screen size once from GlobalVars and
 * attaches a dismiss listener. show and show2 measure the anchor's on-screen rectangle into the
 * shared mLocation and mRect fields, then place the popup just under its bottom edge, with padding
 * converted from dp to px. Both show methods and the dismiss listener set the host window's alpha
 * to 1. The context must be an Activity, because backgroundAlpha casts it to one.
 */
package com.selmedex.mrhelper.ui.teacher;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.selmedex.mrhelper.R;
import com.selmedex.mrhelper.application.GlobalVars;
import com.selmedex.mrhelper.common.utils.ImageLoadUtil;

public class TitlePopup extends PopupWindow {
	protected final int LIST_PADDING = 0;  
	private Rect mRect = new Rect();  
	private final int[] mLocation = new int[2];  
	private Context mContext;  
	private int mScreenWidth;
	private int mScreenHeight;
	private int popupGravity = Gravity.NO_GRAVITY;

	/**
	 * Constructor
	 */
	@SuppressLint("InflateParams")
    public TitlePopup(Context context, int layoutId, int width, int height) {
		mContext = context;
		this.setFocusable(true);
		this.setTouchable(true);
		this.setOutsideTouchable(true);
		// getting window's width and height
		mScreenWidth = GlobalVars.getScreenInfo(mContext).widthPixels;
		mScreenHeight = GlobalVars.getScreenInfo(mContext).heightPixels;
		this.setWidth(width);
		this.setHeight(height);
		// A background drawable is set together with outside-touchable so that an outside touch
		// can dismiss the popup on platforms where PopupWindow needs a background for that.
		this.setBackgroundDrawable(new BitmapDrawable());
		// setting layout
		this.setContentView(LayoutInflater.from(mContext).inflate(layoutId,
				null));
		this.setAnimationStyle(R.style.spinner_anim_style);
		this.setOnDismissListener(new poponDismissListener());
	}
	public TitlePopup(Context context, int layoutId) {
        this(context, layoutId, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

	/**
	 * show popup window with animation
	 */
	public void show(View anchor, int padding) {
		anchor.getLocationOnScreen(mLocation);

		// mRect holds the anchor's screen bounds, but only its bottom is used below, as the
		// popup's y.
		mRect.set(mLocation[0], mLocation[1], mLocation[0] + anchor.getWidth(),
				mLocation[1] + anchor.getHeight());

		// The x offset is the screen width minus the anchor width. For example, a 1080 px screen
		// and a 200 px anchor give x = 880, measured from the left because popupGravity is
		// NO_GRAVITY.
		int offset = mScreenWidth - anchor.getWidth();
		
		this.showAtLocation(anchor, popupGravity, offset,  
				mRect.bottom + ImageLoadUtil.dip2px(mContext, padding));

		backgroundAlpha(1f);
	}
	
	public void show2(View anchor, int padding) {
        anchor.getLocationOnScreen(mLocation);

        // The right edge is the screen width rather than the anchor's edge, but only bottom is
        // read, so the popup lands at x = 0, directly below the anchor plus padding.
        mRect.set(mLocation[0], mLocation[1], GlobalVars.getScreenWidth() , mLocation[1] + anchor.getHeight());
        this.showAtLocation(anchor, popupGravity, 0,  
                mRect.bottom + ImageLoadUtil.dip2px(mContext, padding));

        backgroundAlpha(1f);
    }

	/**
	 * Changes the whole host Activity window, not the popup itself. mContext must be an Activity
	 * or the cast throws.
	 */
	public void backgroundAlpha(float bgAlpha) {
		WindowManager.LayoutParams lp = ((Activity) mContext).getWindow().getAttributes();
		lp.alpha = bgAlpha; // 0.0 完全透明,1.0完全不透明
		((Activity) mContext).getWindow().setAttributes(lp);
	}

	/**
	 * Restores full window opacity whenever the popup closes, whether through an outside touch or
	 * a dismiss() call.
	 */
	class poponDismissListener implements PopupWindow.OnDismissListener {
		// Call this when dismiss
		@Override
		public void onDismiss() {
			backgroundAlpha(1f);
		}
	}

}
