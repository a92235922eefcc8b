package com.selmedex.mrhelper.ui.common.timePicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import com.selmedex.mrhelper.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 日期时间选择: a day within a year either side of the given time, then hour and minute.
 */
public class TimePickerDialog extends AlertDialog {
	private static final int DAYS = 365;
	private final Calendar mFirstDay = Calendar.getInstance();
	private final NumberPicker mDate, mHour, mMinute;
	private OnDateTimeSetListener mListener;

	public TimePickerDialog(Context context, long millis) {
		super(context);
		View view = LayoutInflater.from(context).inflate(R.layout.picker_time_picker, null);
		mFirstDay.setTimeInMillis(millis);
		mHour = picker(view, R.id.np_hour, 23, mFirstDay.get(Calendar.HOUR_OF_DAY));
		mMinute = picker(view, R.id.np_minute, 59, mFirstDay.get(Calendar.MINUTE));
		mFirstDay.add(Calendar.DAY_OF_MONTH, -DAYS);
		String[] days = new String[DAYS * 2 + 1];
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd EEE");
		Calendar day = (Calendar) mFirstDay.clone();
		for (int i = 0; i < days.length; i++, day.add(Calendar.DAY_OF_MONTH, 1)) {
			days[i] = format.format(day.getTime());
		}
		mDate = picker(view, R.id.np_date, days.length - 1, DAYS);
		mDate.setDisplayedValues(days);
		setView(view);
		setButton(BUTTON_NEGATIVE, "取消", (OnClickListener) null);
		setButton(BUTTON_POSITIVE, "确定", new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Calendar time = (Calendar) mFirstDay.clone();
				time.add(Calendar.DAY_OF_MONTH, mDate.getValue());
				time.set(Calendar.HOUR_OF_DAY, mHour.getValue());
				time.set(Calendar.MINUTE, mMinute.getValue());
				time.set(Calendar.SECOND, 0);
				time.set(Calendar.MILLISECOND, 0);
				if (mListener != null) {
					mListener.OnDateTimeSet(TimePickerDialog.this, time.getTimeInMillis());
				}
			}
		});
	}

	private static NumberPicker picker(View view, int id, int max, int value) {
		NumberPicker picker = (NumberPicker) view.findViewById(id);
		picker.setMinValue(0);
		picker.setMaxValue(max);
		picker.setValue(value);
		return picker;
	}

	public void setOnDateTimeSetListener(OnDateTimeSetListener listener) {
		mListener = listener;
	}

	public interface OnDateTimeSetListener {
		void OnDateTimeSet(Dialog dialog, long date);
	}
}
