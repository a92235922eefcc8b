package com.selmedex.mrhelper.ui.common.location;

import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.List;

/**
 * 定位: one fix from Android's LocationManager named by the Geocoder, or a place name turned into
 * coordinates. Coordinates are "lng,lat"; listeners are called on the UI thread.
 */
public class LocationHelper {
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Geocoder mGeocoder;

	public LocationHelper(Context context, final OnLocationListener listener) {
		mGeocoder = new Geocoder(context);
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		String provider = manager.getBestProvider(new Criteria(), true);
		if (provider == null) {
			listener.onFailed("没有可用的定位服务");
			return;
		}
		try {
			manager.requestSingleUpdate(provider, new LocationListener() {
				@Override
				public void onLocationChanged(final Location location) {
					new Thread() {
						@Override
						public void run() {
							final Address address = find(null, location.getLatitude(), location.getLongitude());
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									listener.onSuccess(address == null ? "" : address.getLocality(),
											address == null ? "" : address.getAddressLine(0),
											location.getLongitude() + "," + location.getLatitude());
								}
							});
						}
					}.start();
				}

				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {
				}

				@Override
				public void onProviderEnabled(String provider) {
				}

				@Override
				public void onProviderDisabled(String provider) {
				}
			}, Looper.getMainLooper());
		} catch (SecurityException e) {
			listener.onFailed(e.getMessage());
		}
	}

	/** Answers only when the place is found. */
	public LocationHelper(Context context, final String place, final OnLatLngListener listener) {
		mGeocoder = new Geocoder(context);
		new Thread() {
			@Override
			public void run() {
				final Address address = find(place, 0, 0);
				if (address != null) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							listener.onResult(address.getLocality(), address.getLongitude() + "," + address.getLatitude());
						}
					});
				}
			}
		}.start();
	}

	private Address find(String place, double lat, double lng) {
		try {
			List<Address> list = place == null ? mGeocoder.getFromLocation(lat, lng, 1) : mGeocoder.getFromLocationName(place, 1);
			return list == null || list.isEmpty() ? null : list.get(0);
		} catch (IOException e) {
			return null;
		}
	}

	public interface OnLocationListener {
		void onSuccess(String city, String title, String latlng);

		void onFailed(String msg);
	}

	public interface OnLatLngListener {
		void onResult(String city, String latlng);
	}
}
