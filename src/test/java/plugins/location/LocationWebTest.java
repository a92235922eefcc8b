/*
 * Checks the location plug-in against Robolectric's location manager, with Geocoding taking
 * Geocoder's place so address lookups have an answer. setUp grants both location permissions and
 * opens a page. One test feeds a GPS fix and a place name and reads the answers. The other turns
 * every provider off and expects only a toast.
 */
package plugins.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.selmedex.mrhelper.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import cordova.UrlDictMapping;
import cordova.WebPage;

/** J25: the current place from Android's location service, and a place name turned into coordinates. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationWebTest.Geocoding.class)
public class LocationWebTest {

	/** The host has a Geocoder but no geocoding backend: this one knows one place. */
	@Implements(Geocoder.class)
	public static class Geocoding {
		/**
		 * Builds a new one-element list holding the single known address, with its locality and
		 * first line set, at latitude 39.13 and longitude 117.2.
		 */
		static List<Address> tianjin() {
			Address address = new Address(Locale.CHINA);
			address.setLocality("天津");
			address.setAddressLine(0, "天津市和平区");
			address.setLatitude(39.13);
			address.setLongitude(117.2);
			return Arrays.asList(address);
		}

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			// Any coordinates resolve to that same address.
			return tianjin();
		}

		@Implementation
		protected List<Address> getFromLocationName(String name, int maxResults) {
			// Only this exact name is known; any other name yields an empty list.
			return name.equals("天津站") ? tianjin() : Collections.<Address>emptyList();
		}
	}

	private WebPage page;
	private LocationManager manager;

	@Before
	public void setUp() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		page = WebPage.open(UrlDictMapping.getLocalHtml("teacherInfo"));
	}

	@Test
	public void currentPlaceAndPlaceName() {
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		String id = page.exec("LocationPlugin", "startLocation");
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(39.13);
		fix.setLongitude(117.2);
		fix.setTime(System.currentTimeMillis());
		shadowOf(manager).simulateLocation(fix);
		// The answer gives the address line and a latlng with longitude first, so the fix at
		// 39.13, 117.2 reads "117.2,39.13".
		assertEquals("S{\"address\":\"天津市和平区\",\"latlng\":\"117.2,39.13\"}", page.await(id));

		// A name lookup returns the locality as city, with latlng in the same longitude-first
		// form.
		assertEquals("S{\"city\":\"天津\",\"latlng\":\"117.2,39.13\"}", page.await(page.exec("LocationPlugin", "getLatLng", "天津站")));
	}

	@Test
	public void noLocationServiceOnlyTellsTheUser() {
		for (String provider : manager.getAllProviders()) {
			shadowOf(manager).setProviderEnabled(provider, false);
		}
		String id = page.exec("LocationPlugin", "startLocation");
		// With no provider, the toast is already showing when exec returns, and the page gets no
		// answer.
		assertEquals("定位失败！", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.txt_msg)).getText().toString());
		assertNull(page.result(id));
	}
}
