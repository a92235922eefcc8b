package com.selmedex.mrhelper.ui.common.widget.tourguide;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

/**
 * 新手指南：在界面上盖一层遮罩，露出目标控件，并在其上方或下方显示提示文字；遮罩不拦截点击
 */
public class TourGuide {
	public enum Technique {
		Click
	}

	private Activity mActivity;
	private ToolTip mToolTip;
	private Overlay mOverlay;
	private View mGuideView;

	public static TourGuide init(Activity activity) {
		TourGuide guide = new TourGuide();
		guide.mActivity = activity;
		return guide;
	}

	public TourGuide with(Technique technique) {
		return this;
	}

	public TourGuide setPointer(Pointer pointer) {
		return this;
	}

	public TourGuide setToolTip(ToolTip toolTip) {
		mToolTip = toolTip;
		return this;
	}

	public TourGuide setOverlay(Overlay overlay) {
		mOverlay = overlay;
		return this;
	}

	public void playOn(final View target) {
		final float density = mActivity.getResources().getDisplayMetrics().density;
		final View view = mGuideView = new View(mActivity) {
			private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			private Rect hole = new Rect();
			private int[] loc = new int[2];

			@Override
			protected void onDraw(Canvas canvas) {
				target.getLocationInWindow(loc);
				hole.set(loc[0], loc[1], loc[0] + target.getWidth(), loc[1] + target.getHeight());
				canvas.save();
				canvas.clipRect(hole, Region.Op.DIFFERENCE);
				canvas.drawColor(mOverlay.mBackgroundColor);
				canvas.restore();
				paint.setColor(mOverlay.mBackgroundColor);
				canvas.drawCircle(hole.exactCenterX(), hole.exactCenterY(), 10 * density, paint);
				paint.setColor(Color.WHITE);
				paint.setTextSize(18 * density);
				float w = paint.measureText(mToolTip.mTitle);
				float x = Math.max(8 * density, Math.min(hole.exactCenterX() - w / 2, getWidth() - w - 8 * density));
				boolean below = (mToolTip.mGravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM || hole.top < 60 * density;
				float y = below ? hole.bottom + 36 * density : hole.top - 20 * density;
				canvas.drawText(mToolTip.mTitle, x, y, paint);
			}
		};
		view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				view.invalidate();
			}
		});
		((ViewGroup) mActivity.getWindow().getDecorView()).addView(view);
		view.startAnimation(mOverlay.mEnterAnimation);
	}

	public void cleanUp() {
		if (mGuideView == null) return;
		final View view = mGuideView;
		mGuideView = null;
		view.startAnimation(mOverlay.mExitAnimation);
		// 退出动画结束后移除遮罩
		view.postDelayed(new Runnable() {
			@Override
			public void run() {
				view.clearAnimation();
				((ViewGroup) view.getParent()).removeView(view);
			}
		}, mOverlay.mExitAnimation.getDuration());
	}
}
