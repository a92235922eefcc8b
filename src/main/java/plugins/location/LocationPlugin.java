/*
 * Serves two location actions to the page through LocationHelper. "startLocation" locates the
 * device and returns its address text and coordinates. "getLatLng" looks up the string in args[0]
 * and returns a city and coordinates. Both build their helper on the UI thread and answer later
 * through the listener that the helper calls.
 */
package plugins.location;

import android.app.Activity;

import com.selmedex.mrhelper.common.utils.InfoTip;
import com.selmedex.mrhelper.common.utils.LogUtil;
import com.selmedex.mrhelper.ui.common.location.LocationHelper;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationPlugin extends CordovaPlugin {

	@Override
	public boolean execute(String action, final JSONArray args,
			final CallbackContext callbackContext) throws JSONException {
		
		final Activity activity = cordova.getActivity();
		
		if("startLocation".equals(action)){
			cordova.getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// This inner post already runs on the UI thread, so runOnUiThread executes it
					// straight away instead of queueing it.
					activity.runOnUiThread(new Runnable() {
						public void run() {
							new LocationHelper(activity, new LocationHelper.OnLocationListener() {
								@Override
								public void onSuccess(String city, String title, String latlngStr) {
									LogUtil.debug("LocationPlugin", title);
									JSONObject json = new JSONObject();
									try {
										// The city passed to onSuccess is not sent; the page gets
										// only the title as "address" and the coordinate string as
										// "latlng".
										json.put("address", title);
										json.put("latlng", latlngStr);
										callbackContext.success(json);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
								
								@Override
								public void onFailed(String msg) {
									// A failure shows a native tip and sends no error, so the
									// page's callback is never called.
									InfoTip.show(activity, "定位失败！");
								}
							});
						}
					});
				}
			});
		}else if("getLatLng".equals(action)){
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// The look-up input is the string in args[0]; a missing argument is passed as
					// an empty string.
					new LocationHelper(activity, args.optString(0), new LocationHelper.OnLatLngListener() {
						@Override
						public void onResult(String city, String latlngStr) {
							JSONObject obj = new JSONObject();
							try {
								// Unlike startLocation, this result carries the city next to the
								// coordinates and has no address field.
								obj.put("city", city);
								obj.put("latlng", latlngStr);
								callbackContext.success(obj);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
					
				}
			});
		}else{
			return false;
		}
		
		return true;
	}

}
