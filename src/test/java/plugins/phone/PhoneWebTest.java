/*
 * Opens a teacher page and drives the phone plug-in. Each action shows a confirm dialog, and only
 * its commit button starts the dialer or message intent, which the shadow activity records.
 */
package plugins.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.selmedex.mrhelper.R;
import com.selmedex.mrhelper.ui.common.dialog.ConfirmDialog;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cordova.UrlDictMapping;
import cordova.WebPage;

/** J27: a confirmed call opens the dialer, a confirmed SMS the message screen; no answer goes nowhere. */
@RunWith(RobolectricTestRunner.class)
public class PhoneWebTest {

	@Test
	public void callAndSmsAfterConfirm() throws Exception {
		WebPage page = WebPage.open(UrlDictMapping.getLocalHtml("teacher") + "?id=1");
		page.exec("PhonePlugin", "callPhone", "13800000000");
		ConfirmDialog dialog = (ConfirmDialog) ShadowDialog.getLatestDialog();
		assertEquals("您确定要给13800000000拨打电话吗？", ((TextView) dialog.findViewById(R.id.tv_content)).getText().toString());
		dialog.findViewById(R.id.btn_cancel).performClick();
		// Cancel starts nothing, so no intent is recorded.
		assertNull(shadowOf(page.activity()).getNextStartedActivity());

		page.exec("PhonePlugin", "callPhone", "13800000000");
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_commit).performClick();
		Intent dial = shadowOf(page.activity()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The number is used as is in a tel: URI for ACTION_DIAL.
		assertEquals("tel:13800000000", dial.getDataString());

		page.exec("PhonePlugin", "sendSms", "13800000000", "下午上课");
		dialog = (ConfirmDialog) ShadowDialog.getLatestDialog();
		Field handler = Dialog.class.getDeclaredField("mHandler"); // the dialog is built on the UI thread
		handler.setAccessible(true);
		// Dialog creates mHandler in its constructor on the calling thread's looper, so a match
		// with the main looper shows where the dialog was created.
		assertSame(Looper.getMainLooper(), ((Handler) handler.get(dialog)).getLooper());
		dialog.findViewById(R.id.btn_commit).performClick();
		Intent sms = shadowOf(page.activity()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:13800000000", sms.getDataString());
		// The message text travels in the "sms_body" extra alongside an smsto: URI.
		assertEquals("下午上课", sms.getStringExtra("sms_body"));
	}
}
