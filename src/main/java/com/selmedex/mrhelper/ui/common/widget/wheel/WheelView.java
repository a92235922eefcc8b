package com.selmedex.mrhelper.ui.common.widget.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.selmedex.mrhelper.R;
import com.selmedex.mrhelper.ui.common.widget.wheel.adapters.ArrayWheelAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮: shows the visible items around the current one; dragging up or down moves by whole items.
 */
public class WheelView extends View {
	private ArrayWheelAdapter<?> mAdapter;
	private int mCurrentItem;
	private int mVisibleItems = 5;
	private float mLastY;
	private final List<OnWheelChangedListener> mListeners = new ArrayList<OnWheelChangedListener>();
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Drawable mCenter;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setTextSize(16 * getResources().getDisplayMetrics().density);
		mPaint.setTextAlign(Paint.Align.CENTER);
		setBackgroundResource(R.drawable.wheel_bg);
		mCenter = getResources().getDrawable(R.drawable.wheel_val);
	}

	public void setVisibleItems(int count) {
		mVisibleItems = count;
		requestLayout();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		mListeners.add(listener);
	}

	public void setViewAdapter(ArrayWheelAdapter<?> adapter) {
		mAdapter = adapter;
		invalidate();
	}

	public int getCurrentItem() {
		return mCurrentItem;
	}

	public void setCurrentItem(int index) {
		if (mAdapter == null || index < 0 || index >= mAdapter.getItemsCount() || index == mCurrentItem) {
			return;
		}
		int old = mCurrentItem;
		mCurrentItem = index;
		for (OnWheelChangedListener listener : mListeners) {
			listener.onChanged(this, old, index);
		}
		invalidate();
	}

	private int itemHeight() {
		return (int) (mPaint.getTextSize() * 2);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), itemHeight() * mVisibleItems);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int h = itemHeight(), top = h * (mVisibleItems / 2);
		mCenter.setBounds(0, top, getWidth(), top + h);
		mCenter.draw(canvas);
		if (mAdapter == null) {
			return;
		}
		for (int i = 0; i < mVisibleItems; i++) {
			int index = mCurrentItem - mVisibleItems / 2 + i;
			if (index >= 0 && index < mAdapter.getItemsCount()) {
				canvas.drawText(mAdapter.getItemText(index), getWidth() / 2, h * i + h * 2 / 3, mPaint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			mLastY = event.getY();
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			int steps = (int) ((mLastY - event.getY()) / itemHeight());
			if (steps != 0) {
				mLastY -= steps * itemHeight();
				setCurrentItem(Math.max(0, Math.min(mAdapter.getItemsCount() - 1, mCurrentItem + steps)));
			}
		}
		return true;
	}
}
