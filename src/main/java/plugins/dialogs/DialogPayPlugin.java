/*
 * Opens a native payment dialog for "showDialog", using no arguments, and returns to the page the
 * type string that the dialog commits.
 */
package plugins.dialogs;

import android.app.Activity;

import com.selmedex.mrhelper.ui.common.dialog.PayDialog;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class DialogPayPlugin extends CordovaPlugin {

	@Override
	public boolean execute(String action, final JSONArray args,
			final CallbackContext callbackContext) throws JSONException {
		
		final Activity activity = cordova.getActivity();
		
		if("showDialog".equals(action)){
			// Dialogs are created and shown on the UI thread, so execute only posts the work and
			// returns true at once; the result arrives later through callbackContext.
			cordova.getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					PayDialog dialog = new PayDialog(activity, new PayDialog.OnCommitListener() {
						@Override
						public void commit(String typeStr) {
							callbackContext.success(typeStr);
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
