/*
 * Opens a native refund dialog for "showDialog" with the object in args[0], and reports success to
 * the page only when the dialog commits with true.
 */
package plugins.dialogs;

import android.app.Activity;

import com.selmedex.mrhelper.ui.common.dialog.RefundDialog;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class DialogRefundPlugin extends CordovaPlugin {

	@Override
	public boolean execute(String action, final JSONArray args,
			final CallbackContext callbackContext) throws JSONException {
		
		final Activity activity = cordova.getActivity();
		
		if("showDialog".equals(action)){
			// The work is posted to the UI thread, so execute returns true before the user has
			// answered.
			cordova.getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					RefundDialog dialog = new RefundDialog(activity, args.optJSONObject(0), new RefundDialog.OnCommitListener() {
						@Override
						public void commit(boolean success) {
							// A false commit makes no callback at all, leaving the page's request
							// unanswered.
							if(success){
								callbackContext.success();
							}
						}
					});
					dialog.show();
				}
			});
		}else{
			return false;
		}
		return true;
	}

}
