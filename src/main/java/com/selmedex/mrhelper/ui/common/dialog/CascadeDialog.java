/*
 * Lets the user pick a category from a three-level tree shown as three linked wheels at the bottom
 * of the screen. Choosing on an upper wheel rebuilds each wheel below it from the chosen item's
 * children and resets it to the first entry. On confirm, the deepest selected level whose name is
 * not "无" is passed to the listener as a name and code map; cancel just closes. setCurrONEArray
 * must be called before the dialog is first shown, since onCreate builds the wheels from that
 * array.
 */
package com.selmedex.mrhelper.ui.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.selmedex.mrhelper.R;
import com.selmedex.mrhelper.application.GlobalVars;
import com.selmedex.mrhelper.entites.course.CateONE;
import com.selmedex.mrhelper.entites.course.CateTHREE;
import com.selmedex.mrhelper.entites.course.CateTWO;
import com.selmedex.mrhelper.ui.common.widget.wheel.OnWheelChangedListener;
import com.selmedex.mrhelper.ui.common.widget.wheel.WheelView;
import com.selmedex.mrhelper.ui.common.widget.wheel.adapters.ArrayWheelAdapter;

import java.util.HashMap;
import java.util.Map;

/**
 * 级联类目选择对话框
 */
public class CascadeDialog extends Dialog implements android.view.View.OnClickListener,
		OnWheelChangedListener {
	private WheelView mViewONE,mViewTWO,mViewTHREE;
	private Button mBtnConfirm, mBtnCancel;
	private OnSelectListener listener;
	private Context mCtx;
	/**
	 * The selected item and its array at each level are kept here and refreshed top down by the
	 * update methods.
	 */
	private CateONE[] mCurrONEArray;
	private CateONE mCurrONE;
	private CateTWO[] mCurrTWOArray;
	private CateTWO mCurrTWO;
	private CateTHREE[] mCurrTHREEArry;
	private CateTHREE mCurrTHREE;

	public CascadeDialog(Context context, OnSelectListener listener) {
		super(context,R.style.CommonDialog);
		mCtx = context;
		this.listener = listener;
	}

	public CateONE[] getCurrONEArray() {
		return mCurrONEArray;
	}

	public void setCurrONEArray(CateONE[] mCurrONEArray) {
		this.mCurrONEArray = mCurrONEArray;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_cascade);

		Window window = getWindow();
		window.setGravity(Gravity.BOTTOM);
		window.setWindowAnimations(R.style.dialogstyle);		
		setCancelable(true);
				
		LinearLayout layout = (LinearLayout) findViewById(R.id.parent);
		// Forces the content to the full screen width so the bottom-anchored panel spans the
		// screen.
		LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(GlobalVars.getScreenWidth(),LinearLayout.LayoutParams.WRAP_CONTENT);
		layout.setLayoutParams(lparams);

		initViews();
		setUpListener();
		// Fills all three wheels, because each update method calls the one for the next level
		// down.
		updateONE();
	}

	private void initViews() {
		mViewONE = (WheelView) findViewById(R.id.id_province);
		mViewTWO = (WheelView) findViewById(R.id.id_city);
		mViewTHREE = (WheelView) findViewById(R.id.id_district);
		mBtnConfirm = (Button) findViewById(R.id.btn_confirm);
		mBtnCancel = (Button) findViewById(R.id.btn_cancel);

		mViewONE.setVisibleItems(7);
		mViewTWO.setVisibleItems(7);
		mViewTHREE.setVisibleItems(7);
	}

	private void setUpListener() {
		mViewONE.addChangingListener(this);
		mViewTWO.addChangingListener(this);
		mViewTHREE.addChangingListener(this);
		mBtnConfirm.setOnClickListener(this);
		mBtnCancel.setOnClickListener(this);
	}

	private void updateONE() {
		mViewONE.setViewAdapter(new ArrayWheelAdapter<CateONE>(mCtx, mCurrONEArray));
		updateTWO();
	}

	private void updateTWO() {
		int pCurrent = mViewONE.getCurrentItem();
		// Every level must have at least one entry: the current index and index 0 are read without
		// bounds checks, so an empty array throws.
		mCurrONE = mCurrONEArray[pCurrent];
		mCurrTWOArray = mCurrONE.getCateTWO();
		mViewTWO.setViewAdapter(new ArrayWheelAdapter<CateTWO>(mCtx, mCurrTWOArray));
		// Reset to the first entry because the previous index may not exist in the new child
		// array.
		mViewTWO.setCurrentItem(0);
		updateTHREE();
	}

	private void updateTHREE() {
		int pCurrent = mViewTWO.getCurrentItem();
		mCurrTWO = mCurrONE.getCateTWO()[pCurrent];
		mCurrTHREEArry = mCurrTWO.getCataTHREE();
		mViewTHREE.setViewAdapter(new ArrayWheelAdapter<CateTHREE>(mCtx, mCurrTHREEArry));
		mViewTHREE.setCurrentItem(0);
		
		// The third selection starts at the first child; later moves on that wheel update it in
		// onChanged.
		mCurrTHREE = mCurrTHREEArry[0];
	}

	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
		if (wheel == mViewONE) {
			updateTWO();
		} else if (wheel == mViewTWO) {
			updateTHREE();
		} else if (wheel == mViewTHREE) {
			mCurrTHREE = mCurrTHREEArry[newValue];
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_confirm:
			Map<String,String> map = new HashMap<String, String>();
			// Falls back one level at a time: with selections A, B and 无 the map gets B's name and
			// code; with A, 无 and 无 it gets A's.
			if(mCurrTHREE.getName().equals("无")){
				CateTWO two = mCurrTWOArray[mViewTWO.getCurrentItem()];
				if(!two.getName().equals("无")){
					map.put("name", two.getName());
					map.put("code", two.getCode());
				}
				else{
					CateONE one = mCurrONEArray[mViewONE.getCurrentItem()];
					map.put("name", one.getName());
					map.put("code", one.getCode());
				}
			}
			else{
				map.put("name", mCurrTHREE.getName());
				map.put("code", mCurrTHREE.getCode());
			}
			// The listener must be non-null; it receives the keys name and code before the dialog
			// closes.
			listener.selected(map);
			dismiss();
			break;
		case R.id.btn_cancel:
			dismiss();
			break;
		}
	}

	public interface OnSelectListener{
		void selected(Map<String,String> map);
	}
}
