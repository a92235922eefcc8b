/*
 * Asks the user to confirm, then passes the number in the first argument to the system dialer
 * ("callPhone") or messaging app ("sendSms"). The confirmation dialog is built on the UI thread,
 * and neither action reports a result through the callback context.
 */
package plugins.phone;

import android.content.Intent;
import android.net.Uri;

import com.selmedex.mrhelper.ui.common.dialog.ConfirmDialog;
import com.selmedex.mrhelper.ui.common.dialog.listener.OnCommitListener;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class PhonePlugin extends CordovaPlugin {

	@Override
	public boolean execute(String action, final JSONArray args,
			final CallbackContext callbackContext) throws JSONException {

		if ("callPhone".equals(action)) {
			// Dialogs must be created on the UI thread, and Cordova may call execute from another
			// thread.
			cordova.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					ConfirmDialog dialog = new ConfirmDialog(cordova
							.getActivity(), "您确定要给" + args.optString(0)
							+ "拨打电话吗？", new OnCommitListener() {

						@Override
						public void commit(boolean isConfirm) {
							if (isConfirm) {
								// ACTION_DIAL only opens the dialer with the number filled in, so
								// the user still places the call.
								Intent intent = new Intent(Intent.ACTION_DIAL,
										Uri.parse("tel:" + args.optString(0)));
								cordova.getActivity().startActivity(intent);
							}
						}
					});
					dialog.show();
				}
			});
			return true;
		} else if ("sendSms".equals(action)) {
			cordova.getActivity().runOnUiThread(new Runnable() {
				public void run() {
			ConfirmDialog dialog = new ConfirmDialog(cordova.getActivity(),
					"您确定要给" + args.optString(0) + "发送短信吗？",
					new OnCommitListener() {

						@Override
						public void commit(boolean isConfirm) {
							if (isConfirm) {
								Uri uri = Uri.parse("smsto:" + args.optString(0));
								Intent intent = new Intent(
										Intent.ACTION_SENDTO, uri);
								// The message text is prefilled only when exactly two arguments
								// are passed; one or three arguments leave the body empty.
								if (args.length() == 2) {
									intent.putExtra("sms_body",
											args.optString(1));
								}
								cordova.getActivity().startActivity(intent);
							}
						}
					});
			dialog.show();
				}
			});
			return true;
		}
		// Returning false makes Cordova report the action as invalid.
		return false;
	}
}
