package plugins.network;

import com.selmedex.mrhelper.R;
import com.selmedex.mrhelper.common.network.RequestCallback;
import com.selmedex.mrhelper.common.network.RequestHelper;
import com.selmedex.mrhelper.common.network.ResponseEntity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a POST request for the page and returns the parsed JSON response.
 */
public class NetworkPlugin extends CordovaPlugin {

	@Override
	public boolean execute(String action, JSONArray args,
			final CallbackContext callbackContext) throws JSONException {
		if("post".equals(action)){
			final String url = args.optString(0);
			
			Map<String, String> params = new HashMap<String, String>();
			// args[1] is an optional object of request parameters; with only a URL, or null, the map
			// stays empty.
			if(args.optJSONObject(1) != null){
				JSONObject paramsObj = args.optJSONObject(1);
				Iterator<String> it = paramsObj.keys();
				String key;
				while(it.hasNext()){
					key = it.next();
					// Every value is sent as a string, e.g. {"page":2} becomes "2".
					params.put(key, paramsObj.optString(key));
				}
			}
			
			RequestHelper.sendAsyncRequest(url, params, new RequestCallback() {
				@Override
				public void onSuccess(ResponseEntity data) {
					JSONObject jsonObj = null;
					try {
						// If the response text is not a JSON object, the page gets the network error
						// text, as for a failed request.
						jsonObj = new JSONObject(data.getOriginalText());
					} catch (JSONException e) {
						e.printStackTrace();
						callbackContext.error(NetworkPlugin.this.cordova.getActivity().getResources().getString(R.string.pub_network_error));
						return;
					}
					callbackContext.success(jsonObj);
				}
				
				@Override
				public void onStart() {
					
				}
				
				@Override
				public void onFinish() {
					
				}
				
				@Override
				public void onFailure(Exception ex) {
					// Failure returns the localized network error text, not the exception detail.
					callbackContext.error(NetworkPlugin.this.cordova.getActivity().getResources().getString(R.string.pub_network_error));
				}
			});
			
			// Returns at once; the result reaches the page later from the request callback.
			return true;
		}else{
			return false;
		}
	}

}
