/*
 * Opens a native sign-in dialog for "showDialog" and returns to the page the duration string that
 * the dialog commits.
 */
package plugins.dialogs;

import android.app.Activity;

import com.selmedex.mrhelper.ui.common.dialog.SignInDialog;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class DialogSignInPlugin extends CordovaPlugin {

	@Override
	public boolean execute(String action, final JSONArray args,
			final CallbackContext callbackContext) throws JSONException {
		
		final Activity activity = cordova.getActivity();
		
		if("showDialog".equals(action)){
			cordova.getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// args[0] is parsed as a decimal integer, so "30" becomes 30; a missing or
					// non-numeric value throws NumberFormatException inside the UI runnable, after
					// execute has already returned true.
					SignInDialog dialog = new SignInDialog(activity, Integer.valueOf(args.optString(0)), new SignInDialog.OnCommitListener() {
						@Override
						public void commit(String duration) {
							callbackContext.success(duration);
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
