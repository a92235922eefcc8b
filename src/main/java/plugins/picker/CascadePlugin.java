/*
 * Shows a cascading category picker and returns the user's choice to the page as a JSON string. If
 * the newly built dialog has no first-level category array, the categories are fetched from the
 * server first and the dialog is shown after they arrive.
 */
package plugins.picker;

import com.selmedex.mrhelper.common.network.RequestCallback;
import com.selmedex.mrhelper.common.network.RequestHelper;
import com.selmedex.mrhelper.common.network.ResponseEntity;
import com.selmedex.mrhelper.common.utils.InfoTip;
import com.selmedex.mrhelper.common.utils.LogUtil;
import com.selmedex.mrhelper.entites.course.CateONE;
import com.selmedex.mrhelper.ui.common.dialog.CascadeDialog;

import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CascadePlugin extends CordovaPlugin {
	
	private CascadeDialog dialog;

	@Override
	public boolean execute(String action, JSONArray args, final CallbackContext callbackContext)
			throws JSONException {
		if ("showDialog".equals(action)) {
			cordova.getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// A new dialog is made on every call, and its listener completes this call's
					// callback.
					dialog = new CascadeDialog(cordova.getActivity(), new CascadeDialog.OnSelectListener() {
						
						@Override
						public void selected(Map<String, String> map) {
							if (map != null) {
								LogUtil.debug("CateTHREE", map.toString());
								// The selected map is sent as a JSON object string, not a JSON
								// object; a null map reports the error "error".
								callbackContext.success(new JSONObject(map).toString());
							} else {
								LogUtil.debug("CateTHREE", "-----------");
								callbackContext.error("error");
							}
						}
					});
					if (dialog.getCurrONEArray() == null) {
						queryCategory(dialog);
					} else {
						dialog.show();
					}
				}
			});
			return true;
		}
		return false;
	}
	
	private void queryCategory(final CascadeDialog dialog) {
		RequestHelper.sendAsyncRequest("/rest/category.do?method=listForCourse", null, new RequestCallback() {
			
			@Override
			public void onSuccess(ResponseEntity response) {
				if (response.isSuccess()) {
					// The "list" array in the response data becomes the dialog's first-level
					// categories before it is shown.
					JSONArray array = response.getDataObject().optJSONArray("list");
					dialog.setCurrONEArray(CateONE.fromJson(array));
					dialog.show();
				} else {
					// Request errors and failures are shown to the user only, and the callback
					// context gets no result on these paths.
					InfoTip.show(cordova.getActivity(), response.getErrorMessage());
				}
			}
			
			@Override
			public void onStart() {
			}
			
			@Override
			public void onFinish() {
			}
			
			@Override
			public void onFailure(Exception ex) {
				InfoTip.show(cordova.getActivity(), "请求数据失败");
			}
		});
	}
}
