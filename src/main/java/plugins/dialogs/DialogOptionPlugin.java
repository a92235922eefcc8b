/*
 * Shows a native option list for the "showOption" action. The objects in args[1] are turned into
 * labels and args[0] is passed to the dialog as its first string. The index of the chosen option
 * goes back to the page.
 */
package plugins.dialogs;

import android.app.Activity;

import com.selmedex.mrhelper.common.utils.InfoTip;
import com.selmedex.mrhelper.ui.common.dialog.OptionsDialog2;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 显示选项卡
 */
public class DialogOptionPlugin extends CordovaPlugin {

	@Override
	public boolean execute(String action, final JSONArray args,
			final CallbackContext callbackContext) throws JSONException {
		
		final Activity activity = cordova.getActivity();
		
		if("showOption".equals(action)){
			cordova.getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					JSONArray array = args.optJSONArray(1);
					String[] options = new String[array.length()];
					JSONObject temp;
					for(int i = 0; i < array.length(); i ++){
						temp = array.optJSONObject(i);
						// Each label joins categoryStr and name with a dash, so {categoryStr:"A",
						// name:"B"} gives "A-B"; a missing field becomes an empty string, so an
						// object with only name gives "-B".
						options[i] = temp.optString("categoryStr") + "-" + temp.optString("name");
					}
					OptionsDialog2 dialog = new OptionsDialog2(activity, args.optString(0), options, new OptionsDialog2.OnSelectedListener() {
						
						@Override
						public void onSeleted(int position, String option) {
							// The chosen label is also shown natively as a tip before the index is
							// sent.
							InfoTip.show(activity, option);
							callbackContext.success(position);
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
