/*
 * Opens CitySelectActivity and checks its list: 25 cities read from the asset database, only the
 * first city of each group showing the group's initial, and a tap that finishes the screen with
 * the city's name in the "data" extra.
 */
package com.selmedex.mrhelper.ui.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selmedex.mrhelper.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J8: the cities come from the asset database, grouped by initial; the chosen city is the result. */
@RunWith(RobolectricTestRunner.class)
public class CitySelectJobsTest {

	@Test
	public void j8_citiesFromTheAssetDatabase_theChosenCityIsTheResult() {
		CitySelectActivity select = Robolectric.buildActivity(CitySelectActivity.class).setup().get();
		ListView list = (ListView) select.findViewById(R.id.city_list);
		// 25 rows in all; row 0 is already a city, with its initial shown inside the row.
		assertEquals(25, list.getAdapter().getCount());
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("北京市", ((TextView) first.findViewById(R.id.name)).getText().toString());
		assertEquals("B", ((TextView) first.findViewById(R.id.alpha)).getText().toString());
		// Stays -1 if 上海市 is missing, and the getView calls below then fail.
		int shanghai = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if ("上海市".equals(list.getAdapter().getItem(i))) shanghai = i;
		// 上海市 opens the S group: only the first city of a group shows its initial
		assertEquals(View.VISIBLE, list.getAdapter().getView(shanghai, null, list).findViewById(R.id.alpha).getVisibility());
		assertEquals(View.GONE, list.getAdapter().getView(shanghai + 1, null, list).findViewById(R.id.alpha).getVisibility());
		// Clicks by position with no view; the id passed equals the position.
		list.performItemClick(null, shanghai, shanghai);
		assertTrue(select.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
		assertEquals("上海市", shadowOf(select).getResultIntent().getStringExtra("data"));
	}
}
