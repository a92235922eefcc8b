/*
 * Shows a date-time or date-only picker, starting from the string in the first argument, and
 * returns the chosen value formatted as text. Each action builds its dialog on the UI thread, and
 * its listener completes the callback with a string from one of the two static formatters. If the
 * start value parses to 0, the picker opens at the current time.
 */
package plugins.picker;

import android.app.Activity;
import android.app.Dialog;

import com.selmedex.mrhelper.common.utils.LogUtil;
import com.selmedex.mrhelper.common.utils.TimeUtil;
import com.selmedex.mrhelper.ui.common.timePicker.DatePickerDialog;
import com.selmedex.mrhelper.ui.common.timePicker.TimePickerDialog;

import java.text.SimpleDateFormat;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * My app custom plugin for Cordova.
 *
 */
public class TimePickerPlugin extends CordovaPlugin {

	@Override
	public boolean execute(String action, final JSONArray args,
			final CallbackContext callbackContext) throws JSONException {

		final Activity activity = cordova.getActivity();
		if ("showTimePicker".equals(action)) {
			cordova.getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// optString gives an empty string when the argument is missing, and that
					// string is handed to TimeUtil unchanged.
					String dateStr = args.optString(0);
					long mills = Long.valueOf(TimeUtil.getTimeMills(dateStr));
					TimePickerDialog picker = new TimePickerDialog(activity,
							mills != 0 ? mills : System.currentTimeMillis());
					picker.setOnDateTimeSetListener(new TimePickerDialog.OnDateTimeSetListener() {

						@Override
						public void OnDateTimeSet(Dialog dialog, long date) {
							callbackContext.success(getStringDateTime(date));
							LogUtil.debug(
									"TimePickerPlugin",
									getStringDateTime(date)
											+ "----------------");
						}
					});
					picker.show();
				}
			});
			return true;
		} else if ("showDatePicker".equals(action)) {
			cordova.getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					String dateStr = args.optString(0);
					// The second argument is false when missing; it is passed to the dialog as
					// todatIsMax.
					boolean todatIsMax = args.optBoolean(1);
					long mills = Long.valueOf(TimeUtil.getDateMills(dateStr));
					DatePickerDialog picker = new DatePickerDialog(activity,
							mills != 0 ? mills : System.currentTimeMillis(), todatIsMax);
					picker.setOnDateListener(new DatePickerDialog.OnDateSetListener() {

						@Override
						public void OnDateSet(Dialog dialog, long date) {
							callbackContext.success(getStringDate(date));
							LogUtil.debug(
									"TimePickerPlugin",
									getStringDate(date)
											+ "----------------");
						}
					});
					picker.show();
				}
			});
			return true;
		}
		return false;
	}

	/**
	 * Format.format accepts the Long as epoch milliseconds in the default time zone; seconds
	 * follow a space, not a colon, so 14:05 and 9 seconds prints as "14:05 09".
	 */
	public static String getStringDateTime(Long date) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm ss");
		return formatter.format(date);
	}

	public static String getStringDate(Long date) {
		// Only the year, month and day are kept, and the time of day is dropped.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		return formatter.format(date);
	}

}
