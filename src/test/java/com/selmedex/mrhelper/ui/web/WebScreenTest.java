/*
 * Robolectric tests for the shared web screen: a SimpleWebActivity loading a named local page with
 * its loading dialog and title-bar back, the back key running a page-set handler, and a
 * MrHelperFragment loading a page and passing an activity result back to a plug-in callback. The
 * WebPage helper replays the page-load callbacks and makes the bridge calls that the page's script
 * would make.
 */
package com.selmedex.mrhelper.ui.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;

import com.selmedex.mrhelper.R;
import com.selmedex.mrhelper.ui.common.dialog.LoadingDialog;

import java.time.Duration;

import org.apache.commons.io.IOUtils;
import org.apache.cordova.CordovaWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cordova.UrlDictMapping;
import cordova.WebPage;

/** J21: a web screen opens a named page, shows its loading dialog until the page is done, and goes back. */
@RunWith(RobolectricTestRunner.class)
public class WebScreenTest {

	@Test
	public void namedPageLoadsWithLoadingDialogAndBack() throws Exception {
		// The page name is resolved to its local asset, and the query string is kept, as the
		// loaded URL below shows.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SimpleWebActivity.class)
				.putExtra("url", UrlDictMapping.getLocalHtml("my_purse") + "?roleType=student").putExtra("show_loading_on_start", true);
		SimpleWebActivity activity = Robolectric.buildActivity(SimpleWebActivity.class, intent).setup().get();
		CordovaWebView web = (CordovaWebView) activity.findViewById(R.id.cordova_webview);
		assertEquals("file:///android_asset/www/my_purse.html?roleType=student", shadowOf(web).getLastLoadedUrl());
		// The asset loads cordova.js, so the page has the bridge that WebPage stands in for.
		assertTrue(IOUtils.toString(activity.getAssets().open("www/my_purse.html"), "UTF-8").contains("cordova.js"));
		LoadingDialog loading = (LoadingDialog) activity.getLoadingDialog();
		assertTrue(loading.isShowing());
		loading.setCancelable(false); // back does not close a dialog made non-cancelable
		// Sent to the dialog directly, so only its own back handling is tested here.
		loading.onBackPressed();
		assertTrue(loading.isShowing());

		// Replays page start and finish; the dialog stays up at first and only goes once the main
		// looper has run through 500 ms of delayed work.
		new WebPage(activity);
		assertTrue(loading.isShowing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertFalse(loading.isShowing());

		// the title-bar back steps through the page history first, then closes the screen
		shadowOf(web).setCanGoBack(true);
		// When the web view can go back, one click makes one goBack call and the screen stays
		// open.
		activity.findViewById(R.id.btn_back).performClick();
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertFalse(activity.isFinishing());
		shadowOf(web).setCanGoBack(false);
		// With no history left, the same click finishes the activity.
		activity.findViewById(R.id.btn_back).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backKeyRunsThePageHandlerUntilANewPageLoads() {
		WebPage page = WebPage.open(UrlDictMapping.getLocalHtml("courseindent") + "?type=doing");
		Activity activity = page.activity();
		CordovaWebView web = page.web;
		// The handler is stored by the plug-in, which answers success with the text OK, shown as
		// "SsOK".
		assertEquals("SsOK", page.await(page.exec("AppPlugin", "setBackButtonHandler", "closeMenu()")));
		// A full down and up pair is sent, so the stored handler runs as a javascript: URL load
		// instead of closing the screen.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals("javascript:closeMenu()", shadowOf(web).getLastLoadedUrl());
		assertFalse(activity.isFinishing());

		web.loadUrl(UrlDictMapping.getLocalHtml("other")); // another page: its handler is gone
		// Replaying the load callbacks for the new URL drops the handler, so the next back closes
		// the screen.
		new WebPage(activity);
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void fragmentPageLoadsAndGetsActivityResults() {
		Bundle args = new Bundle();
		args.putString("url", UrlDictMapping.getLocalHtml("circleIndex"));
		args.putBoolean("show_loading_on_start", true);
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		MrHelperFragment fragment = MrHelperFragment.getInstance(args);
		MrHelperFragment.getInstance(new Bundle()); // another page's fragment, made before this one shows
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		// Runs the commit now, so the fragment's view and dialog exist for the checks below.
		host.getSupportFragmentManager().executePendingTransactions();
		assertTrue(fragment.getLoadingDialog().isShowing());
		CordovaWebView web = (CordovaWebView) fragment.getView().findViewById(R.id.cordova_webview);
		// The fragment still loads the URL from its own arguments, even though another instance
		// was made after it.
		assertEquals(UrlDictMapping.getLocalHtml("circleIndex"), shadowOf(web).getLastLoadedUrl());
		WebPage page = new WebPage(web);
		// In the fragment, page finish hides the dialog with no looper idling.
		assertFalse(fragment.getLoadingDialog().isShowing());

		// The relative page is resolved under the asset www folder before the screen is started
		// for a result.
		String id = page.exec("AppPlugin", "showWebActivityForResult", 1, "active.html?id=3");
		Intent started = shadowOf(host).getNextStartedActivityForResult().intent;
		assertEquals("file:///android_asset/www/active.html?id=3", started.getStringExtra("url"));
		// The host receives the result and passes it to the fragment; RESULT_OK appears as
		// resultCode -1 in the callback's JSON.
		shadowOf(host).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("data", "joined"));
		assertEquals("Ss{\"resultCode\":-1,\"data\":\"joined\"}", page.await(id));
	}
}
