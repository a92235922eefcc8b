/*
 * Robolectric tests that drive the search screen, the location-based teacher list and the teacher
 * list and detail web screens against the test server started before each test. Each test builds
 * an activity, clicks or feeds it input, then checks the intent it starts, the URL it loads or
 * what it leaves in the public cache. Search queries and the current city pass between screens
 * through that cache, so the search test relies on the order in which it writes and reads it.
 */
package com.selmedex.mrhelper.ui.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.selmedex.mrhelper.R;
import com.selmedex.mrhelper.TestSupport;
import com.selmedex.mrhelper.common.cache.CacheConstants;
import com.selmedex.mrhelper.common.cache.CacheManager;
import com.selmedex.mrhelper.ui.start.StartJobsTest;
import com.selmedex.mrhelper.user.Locate;
import com.selmedex.mrhelper.user.UserInfo;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cordova.UrlDictMapping;

/** J9-J11: search, teachers near me, the teacher list and detail pages, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class TeacherJobsTest {

	/**
	 * Used as the context for the intents built here and for looking up the location service.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// The server comes first so that the screens' requests have something to answer them; the
		// screens are then cleared with the shared start-test helper.
		TestSupport.startServer();
		StartJobsTest.clearScreens();
	}

	@Test
	public void j9_hotSearchesFromTheServer_historyKeptInTheCache_aQueryOpensTheTeacherList() {
		// The mLatlng extra supplies the coordinates that end up unchanged in the latlng parameter
		// of the list URL.
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
				new Intent(app, SearchActivity.class).putExtra("mLatlng", "117.2,39.13")).setup().get();
		ViewGroup hot = (ViewGroup) search.findViewById(R.id.id_search_populor_tag_group);
		// The hot searches arrive from the server asynchronously, so this polls until all six tags
		// are laid out.
		TestSupport.waitFor(() -> hot.getChildCount() == 6);
		hot.getChildAt(0).performClick();
		// The list URL is the teacher_li page with the city, query and coordinates appended; a
		// click on the first hot tag, here 钢琴, also records it in the search history.
		Intent list = shadowOf(search).getNextStartedActivity();
		assertEquals(TeacherListActivity.class.getName(), list.getComponent().getClassName());
		assertEquals(UrlDictMapping.getLocalHtml("teacher_li") + "?city=天津市&query=钢琴&latlng=117.2,39.13", list.getStringExtra("url"));

		// With empty input the search shows a tip and records nothing.
		search.findViewById(R.id.id_search_btn_search).performClick();
		assertEquals("请输入搜索内容", StartJobsTest.tip());
		((TextView) search.findViewById(R.id.id_search_edit_text_input)).setText("英语");
		search.findViewById(R.id.id_search_btn_search).performClick();
		// The newest query goes first: 钢琴 from the tag click, then 英语, gives [英语, 钢琴].
		assertEquals(Arrays.asList("英语", "钢琴"), CacheManager.getPublicDataCache().getCache(CacheConstants.SEARCH_LIST_RECORD));

		// opened before any location fix (no extra): the cached city's coordinates
		CacheManager.getPublicDataCache().putCache("current_city", new Locate("北京市", "北京市", "116.40,39.90"));
		// With no mLatlng extra, the city and latlng come from the cached current_city, which
		// gives 北京市 and 116.40,39.90.
		search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		ViewGroup records = (ViewGroup) search.findViewById(R.id.id_search_record_tag_group);
		// The record tags are built from the cached history, newest first.
		assertEquals("英语", ((TextView) records.getChildAt(0)).getText().toString());
		records.getChildAt(0).performClick();
		assertEquals(UrlDictMapping.getLocalHtml("teacher_li") + "?city=北京市&query=英语&latlng=116.40,39.90",
				shadowOf(search).getNextStartedActivity().getStringExtra("url"));
		// Clearing empties both the tag group and the cached list; the list is left empty, not
		// removed.
		search.findViewById(R.id.id_clean_search_record_btn).performClick();
		assertEquals(0, records.getChildCount());
		assertTrue(((List<?>) CacheManager.getPublicDataCache().getCache(CacheConstants.SEARCH_LIST_RECORD)).isEmpty());
	}

	@Test
	public void j10_teachersNearTheLocationWithTheirDistance() {
		// The logged-in teacher's roleId is what the detail URL must carry.
		UserInfo teacher = UserInfo.fromUserInfo(TestSupport.loginTeacher());
		TeacherMapActivity map = Robolectric.buildActivity(TeacherMapActivity.class).setup().get();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLongitude(117.20);
		fix.setLatitude(39.13);
		// The fix at 117.20, 39.13 reaches the map screen through the shadow LocationManager,
		// which starts the nearby search.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		ListView list = (ListView) map.findViewById(R.id.list);
		// Results come back asynchronously, so this waits for a non-empty adapter.
		TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		// Scans every row and keeps the index of the last one that starts with 李老师.
		int row = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i).toString().startsWith("李老师")) row = i;
		// Each row reads name, subject and distance in km, joined by two spaces.
		assertEquals("李老师  钢琴  8.6km", list.getAdapter().getItem(row));
		list.performItemClick(null, row, row);
		Intent detail = shadowOf(map).getNextStartedActivity();
		assertEquals(TeacherDetailActivity.class.getName(), detail.getComponent().getClassName());
		// A row click opens the detail screen on the teacher page with id set to that teacher's
		// roleId.
		assertEquals(UrlDictMapping.getLocalHtml("teacher") + "?id=" + teacher.getRoleId(), detail.getStringExtra("url"));
	}

	@Test
	public void j11_teacherListAndDetailOpenTheirPagesInAWebScreen() {
		// An empty query is passed through as query= with nothing after it.
		String url = UrlDictMapping.getLocalHtml("teacher_li") + "?city=天津市&query=&latlng=117.20,39.13";
		TeacherListActivity list = Robolectric.buildActivity(TeacherListActivity.class, new Intent(app, TeacherListActivity.class)
				.putExtra("url", url).putExtra("show_loading_on_start", true)).setup().get();
		// The list screen loads the url extra exactly as it was given.
		assertEquals(url, shadowOf((WebView) list.findViewById(R.id.cordova_webview)).getLastLoadedUrl());
		// show_loading_on_start shows the loading dialog, and no page-finished callback has run
		// yet.
		assertTrue(list.getLoadingDialog().isShowing());
		url = UrlDictMapping.getLocalHtml("teacher") + "?roleType=teacher&isMy=my&id=7";
		TeacherDetailActivity detail = Robolectric.buildActivity(TeacherDetailActivity.class, new Intent(app, TeacherDetailActivity.class)
				.putExtra("url", url).putExtra("show_loading_on_start", true).putExtra("is_teacher_self", true)).setup().get();
		assertEquals(url, shadowOf((WebView) detail.findViewById(R.id.cordova_webview)).getLastLoadedUrl());
		// With no page history, the title-bar back finishes the detail screen.
		detail.findViewById(R.id.btn_back).performClick();
		assertTrue(detail.isFinishing());
	}
}
