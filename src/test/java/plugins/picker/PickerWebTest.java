/*
 * Drives the cascade and time pickers from pages. The category test waits for the server-fed wheel
 * dialog, turns its three wheels and reads the chosen item. The time test sets number and date
 * pickers and checks the formatted answers.
 */
package plugins.picker;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.DatePicker;
import android.widget.NumberPicker;

import com.selmedex.mrhelper.R;
import com.selmedex.mrhelper.TestSupport;
import com.selmedex.mrhelper.ui.common.dialog.CascadeDialog;
import com.selmedex.mrhelper.ui.common.widget.wheel.WheelView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cordova.UrlDictMapping;
import cordova.WebPage;

/** J29, J30: the course category wheels fed by the server, and the time and date pickers. */
@RunWith(RobolectricTestRunner.class)
public class PickerWebTest {

	@Test
	public void categoryWheelsFromTheServer() throws Exception {
		TestSupport.startServer();
		WebPage page = WebPage.open(UrlDictMapping.getLocalHtml("issueCourse"));
		String id = page.exec("CascadePlugin", "showDialog");
		// The cascade dialog is not yet the latest one right after exec, so the test polls until
		// it is.
		TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof CascadeDialog);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((WheelView) dialog.findViewById(R.id.id_province)).setCurrentItem(1);
		((WheelView) dialog.findViewById(R.id.id_city)).setCurrentItem(1);
		((WheelView) dialog.findViewById(R.id.id_district)).setCurrentItem(1);
		dialog.findViewById(R.id.btn_confirm).performClick();
		// Index 1 on each wheel picks the second entry at every level. The answer has two leading
		// characters before its JSON.
		JSONObject chosen = new JSONObject(page.await(id).substring(2));
		assertEquals("几何", chosen.getString("name"));
		assertEquals("020202", chosen.getString("code"));
	}

	@Test
	public void timeAndDate() {
		WebPage page = WebPage.open(UrlDictMapping.getLocalHtml("teachTime"));
		String time = page.exec("TimePickerPlugin", "showTimePicker", "2015-06-01 08:30 00");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		NumberPicker date = (NumberPicker) dialog.findViewById(R.id.np_date);
		// Moving the date picker one step moves the day by one, while the minutes and seconds keep
		// the given 30 and 00.
		date.setValue(date.getValue() + 1);
		((NumberPicker) dialog.findViewById(R.id.np_hour)).setValue(21);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("Ss2015-06-02 21:30 00", page.await(time));

		String day = page.exec("TimePickerPlugin", "showDatePicker", "2015-06-01");
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((DatePicker) dialog.findViewById(R.id.date)).updateDate(2016, 0, 31);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("Ss2016-01-31", page.await(day));

		// with today as the latest day, a later one cannot be chosen
		String birthday = page.exec("TimePickerPlugin", "showDatePicker", "0", true);
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((DatePicker) dialog.findViewById(R.id.date)).updateDate(2099, 0, 1);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("Ss" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()), page.await(birthday));
	}
}
