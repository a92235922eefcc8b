/*
 * Shows the raw coordinate string of a location message at once, then replaces it with the first
 * address line that Geocoder finds for it. The lookup runs on a plain background thread because
 * getFromLocation blocks, and the result comes back through runOnUiThread because views may only
 * be changed on the main thread. Any failure is logged, and the raw text stays on screen.
 */
package com.selmedex.mrhelper.ui.msg;

import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.widget.TextView;

import com.selmedex.mrhelper.common.utils.LogUtil;
import com.selmedex.mrhelper.ui.common.BaseActivity;

import java.util.List;

/**
 * 查看位置: shows the "经度,纬度" of a location message (extra "latlng") and the place name that
 * Geocoder finds for it. No map is drawn.
 */
public class MapActivity extends BaseActivity {
	private static final String TAG = MapActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final TextView text = new TextView(this);
		text.setPadding(30, 30, 30, 30);
		setContentView(text);
		final String latlng = getIntent().getStringExtra("latlng");
		text.setText(latlng);
		new Thread() {
			@Override
			public void run() {
				try {
					// For "117.20,39.13", parts[0] is the longitude 117.20 and parts[1] is the
					// latitude 39.13, which is why the call below takes the latitude first.
					String[] parts = latlng.split(",");
					List<Address> found = new Geocoder(MapActivity.this).getFromLocation(
							Double.parseDouble(parts[1]), Double.parseDouble(parts[0]), 1);
					if (found != null && !found.isEmpty()) {
						final String place = found.get(0).getAddressLine(0);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								text.setText(place + "\n" + latlng);
							}
						});
					}
				} catch (Exception e) {
					LogUtil.error(TAG, e.toString());
				}
			}
		}.start();
	}
}
