package com.selmedex.mrhelper.ui.common.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.widget.ImageView;

/**
 * ImageView that zooms with two fingers and pans with one; a tap without movement is a click.
 */
public class TouchImageView extends ImageView {
	private final Matrix mMatrix = new Matrix();
	private final ScaleGestureDetector mScaleDetector;
	private final int mTouchSlop;
	private float mLastX, mLastY, mDownX, mDownY;
	private boolean mMoved, mAnchor;

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				mMatrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				setImageMatrix(mMatrix);
				mMoved = true;
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// the first touch takes over the fitted image's matrix
			if (getScaleType() != ScaleType.MATRIX) {
				mMatrix.set(getImageMatrix());
				setScaleType(ScaleType.MATRIX);
				setImageMatrix(mMatrix);
			}
			mDownX = mLastX = event.getX();
			mDownY = mLastY = event.getY();
			mMoved = false;
			mAnchor = false;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_POINTER_UP:
			mAnchor = true;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mAnchor || mScaleDetector.isInProgress() || event.getPointerCount() > 1) {
				mLastX = event.getX();
				mLastY = event.getY();
				mAnchor = event.getPointerCount() > 1;
			} else if (mMoved || Math.hypot(event.getX() - mDownX, event.getY() - mDownY) > mTouchSlop) {
				mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
				setImageMatrix(mMatrix);
				mLastX = event.getX();
				mLastY = event.getY();
				mMoved = true;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (!mMoved)
				performClick();
			break;
		}
		return true;
	}
}
