/*
 * Bridges a page's "showDialog" call to a native course-close dialog: execute builds the dialog on
 * the UI thread with the string in args[0] and sends the user's choice back to the page.
 */
package plugins.dialogs;

import android.app.Activity;

import com.selmedex.mrhelper.ui.common.dialog.CourseCloseDialog;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class DialogCourseClosePlugin extends CordovaPlugin {

	@Override
	public boolean execute(String action, final JSONArray args,
			final CallbackContext callbackContext) throws JSONException {
		
		final Activity activity = cordova.getActivity();
		
		if("showDialog".equals(action)){
			cordova.getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					CourseCloseDialog dialog = new CourseCloseDialog(activity, args.optString(0), new CourseCloseDialog.OnCommitListener() {
						@Override
						public void commit(boolean isWrite) {
							// The boolean goes back as the text "true" or "false", so the page
							// receives a string rather than a JSON boolean.
							callbackContext.success(isWrite ? "true" : "false");
						}
					});
					dialog.show();
				}
			});
		}else{
			// Any other action returns false, which Cordova reports to the page as an unknown
			// action.
			return false;
		}
		return true;
	}

}
