package com.selmedex.mrhelper.ui.common.timePicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;

import com.selmedex.mrhelper.R;

import java.util.Calendar;

/**
 * 日期选择: year, month and day; with todayIsMax no later day can be chosen.
 */
public class DatePickerDialog extends AlertDialog {
	private final DatePicker mPicker;
	private OnDateSetListener mListener;

	public DatePickerDialog(Context context, long millis, boolean todayIsMax) {
		super(context);
		View view = LayoutInflater.from(context).inflate(R.layout.picker_date_picker, null);
		mPicker = (DatePicker) view.findViewById(R.id.date);
		Calendar date = Calendar.getInstance();
		date.setTimeInMillis(millis);
		mPicker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
		if (todayIsMax) {
			mPicker.setMaxDate(System.currentTimeMillis());
		}
		setView(view);
		setButton(BUTTON_NEGATIVE, "取消", (OnClickListener) null);
		setButton(BUTTON_POSITIVE, "确定", new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Calendar day = Calendar.getInstance();
				day.clear();
				day.set(mPicker.getYear(), mPicker.getMonth(), mPicker.getDayOfMonth());
				if (mListener != null) {
					mListener.OnDateSet(DatePickerDialog.this, day.getTimeInMillis());
				}
			}
		});
	}

	public void setOnDateListener(OnDateSetListener listener) {
		mListener = listener;
	}

	public interface OnDateSetListener {
		void OnDateSet(Dialog dialog, long date);
	}
}
