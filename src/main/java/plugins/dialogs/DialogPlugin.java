/*
 * Shows and hides the loading dialog held by the hosting BaseWebActivity for the page's
 * "showLoading" and "hideLoading" actions. Both actions work on that one activity-held dialog, so
 * a show and a later hide act on the same instance. Each action reports success whether or not the
 * dialog's visibility changed.
 */
package plugins.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;

import com.selmedex.mrhelper.ui.common.dialog.LoadingDialog;

import cordova.BaseWebActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class DialogPlugin extends CordovaPlugin {

	@Override
	public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
		// With any other host activity, every action returns false.
		if(cordova.getActivity() instanceof BaseWebActivity){
			BaseWebActivity activity = (BaseWebActivity)cordova.getActivity();
			final Dialog dialog = activity.getLoadingDialog();
			if("showLoading".equals(action)){
				cordova.getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// A show request while the dialog is already visible keeps its current
						// message.
						if(!dialog.isShowing()){
							String msg = args.optString(0);
							// A JSON null reaches optString as the text "null", so it is cleared
							// to an empty message just like a missing one.
							if(msg == null || "".equals(msg) || "null".equals(msg)){
								msg = "";
							}
							// Only ProgressDialog and LoadingDialog take a message; any other
							// dialog type is shown without one.
							if(dialog instanceof ProgressDialog){
								((ProgressDialog)dialog).setMessage(msg);
							}else if(dialog instanceof LoadingDialog){
								((LoadingDialog)dialog).setMessage(msg);
							}
							dialog.show();
						}
						callbackContext.success();
					}
				});
			}else if("hideLoading".equals(action)){
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if(dialog.isShowing()){
							dialog.dismiss();
						}
						callbackContext.success();
					}
				});
			}else{
				return false;
			}
			return true;
		}
		return false;
	}

}
