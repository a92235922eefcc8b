/*
 * Lets the web page configure the native header of its hosting activity: a text button, an image
 * button and the title text. Each action reads its arguments on the calling thread, changes views
 * on the UI thread, and replies success at once without waiting for that change. Button clicks run
 * the page-supplied `onclick` string as JavaScript in this plugin's `webView`.
 */
package plugins.appmgmt;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmedex.mrhelper.R;
import com.selmedex.mrhelper.common.utils.ImageLoadUtil;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NavButton extends CordovaPlugin {

	@Override
	public boolean execute(String action, final JSONArray args,
			final CallbackContext callbackContext) throws JSONException {
		if ("addSingleNavButton".equals(action)) {
			// Argument 0 is a JSON object string with "text" and "onclick"; missing keys become
			// "", and malformed JSON throws `JSONException` out of `execute`.
			JSONObject data = new JSONObject(args.optString(0));
			final String text = data.optString("text");
			final String onclick = data.optString("onclick");

			cordova.getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					TextView btn = (TextView) cordova.getActivity()
							.findViewById(R.id.btn_more);
					// A layout without `btn_more` is left unchanged, yet success is still sent.
					if (btn != null) {
						btn.setVisibility(View.VISIBLE);
						btn.setText(text);
						// Each call replaces the previous listener, so only the latest `onclick`
						// runs.
						btn.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// The string is run as page script, e.g. "goBack()" calls
								// `goBack()` in the page.
								webView.loadUrl("javascript:" + onclick);
							}
						});
					}
				}
			});

			callbackContext.success();
		} else if ("addImgNavButton".equals(action)) {
			JSONObject data = new JSONObject(args.optString(0));
			final String imgUri = "assets://www/nav/image/"
					+ data.optString("text");
			final String onclick = data.optString("onclick");

			cordova.getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					ImageView imageView = (ImageView) cordova.getActivity()
							.findViewById(R.id.btnImg);
					if (imageView != null) {
						imageView.setVisibility(View.VISIBLE);
						ImageLoadUtil.displayImage(imgUri, imageView);
						imageView.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								webView.loadUrl("javascript:" + onclick);
							}
						});
					}
				}
			});
			callbackContext.success();
		} else if ("setNavTitleText".equals(action)) {
			final String text = args.optString(0);

			cordova.getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					TextView txtHeader = (TextView) cordova.getActivity()
							.findViewById(R.id.header_text);
					// As with the buttons, a layout without header_text is left as it is.
					if (txtHeader != null) {
						txtHeader.setText(text);
					}
				}
			});

			callbackContext.success();
		} else {
			return false;
		}
		return true;
	}
}
