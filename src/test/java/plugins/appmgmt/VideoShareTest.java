/*
 * Exercises the app plug-in's video upload and share actions on a page opened in setUp. Media is
 * registered as the "media" provider, so the app's media lookups read clip paths from VIDEOS. Each
 * upload test fills VIDEOS with a real clip that clip() renders with the host's ffmpeg. pick()
 * then drives the upload dialog, answers the document picker and returns the callback id that the
 * test awaits before it checks the server copy or the toast and the leftover files.
 */
package plugins.appmgmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import com.selmedex.mrhelper.R;
import com.selmedex.mrhelper.TestSupport;

import java.io.File;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cordova.UrlDictMapping;
import cordova.WebPage;

/** J31 video upload (picked clip measured and compressed by ffmpeg, then uploaded), J32 share. */
@RunWith(RobolectricTestRunner.class)
public class VideoShareTest {
	/** The device's MediaStore videos: _ID "1" a 2 s clip, "2" a 31 s clip. */
	private static final String[] VIDEOS = new String[3];
	private WebPage page;

	public static class Media extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// Every query gets one row holding the path at the index named by the first selection
			// argument, so argument "2" returns VIDEOS[2]. MatrixCursor.addRow needs one value per
			// column, so the query must ask for exactly one column.
			MatrixCursor c = new MatrixCursor(projection);
			c.addRow(new Object[] { VIDEOS[Integer.parseInt(args[0])] });
			return c;
		}

		/** MediaStore.scanFile of a camera intent's file:// EXTRA_OUTPUT: the file's own URI stands for its media row. */
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
		// MediaStore's authority is "media", so registering under that name routes the app's media
		// queries and calls to Media.
		Robolectric.setupContentProvider(Media.class, "media");
		page = WebPage.open(UrlDictMapping.getLocalHtml("my_purse"));
	}

	private static String clip(String name, int seconds) throws Exception {
		File f = new File(System.getProperty("java.io.tmpdir"), name);
		// Renders a solid blue 32x24 picture at 5 frames a second for the given length. -y
		// overwrites a file left by an earlier run, and waitFor blocks until the file is written.
		// The exit code is not checked.
		new ProcessBuilder("/usr/bin/ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "color=c=blue:s=32x24:r=5", "-t",
				String.valueOf(seconds), "-pix_fmt", "yuv420p", f.getPath()).inheritIO().start().waitFor();
		return f.getPath();
	}

	private static final String VIDEO_DOC = "content://com.android.providers.media.documents/document/video:";

	/** Opens the upload dialog, picks the local file and hands the picked document back as the picker would. */
	private String pick(String document) {
		// The returned id is the page's callback id, which the caller passes to await or result.
		String id = page.exec("AppPlugin", "uploadVideo");
		ShadowDialog.getLatestDialog().findViewById(R.id.item_local).performClick();
		Intent chooser = shadowOf(page.activity()).getNextStartedActivity();
		// The local item starts a chooser, and its wrapped EXTRA_INTENT is the document request
		// that receiveResult answers.
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		shadowOf(page.activity()).receiveResult(chooser, Activity.RESULT_OK,
				new Intent().setData(Uri.parse(document)));
		return id;
	}

	@Test
	public void pickedClipIsCompressedAndUploaded() throws Exception {
		// VideoHelper writes ffmpeg's output to the app's data directory as a device has it
		new File("/data/data/com.selmedex.mrhelper").mkdirs();
		VIDEOS[1] = clip("lesson.mov", 2);
		JSONObject r = new JSONObject(page.await(pick(VIDEO_DOC + "1")).substring(1));
		// the uploaded file is ffmpeg's mp4, not the picked .mov
		assertEquals("lesson.mp4", r.getString("name"));
		byte[] stored = IOUtils.toByteArray(new URL(TestSupport.BASE + "/resource/client.do?method=read&resourceId=" + r.getString("resourceId")));
		// An MP4 file begins with a four-byte box size followed by the type "ftyp", so bytes 4 to
		// 7 show that the stored file is ffmpeg's output.
		assertEquals("ftyp", new String(stored, 4, 4, "US-ASCII"));
		// The intermediate mp4 in the data directory is gone once the upload has finished.
		assertFalse(new File("/data/data/com.selmedex.mrhelper/lesson.mp4").exists());
	}

	@Test
	public void clipOver30SecondsIsRefused() throws Exception {
		VIDEOS[2] = clip("long.mov", 31);
		pick(VIDEO_DOC + "2");
		// The refusal toast is not there as soon as exec returns, so the test polls until one
		// exists.
		TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("选择的视频不能超过30s", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.txt_msg)).getText().toString());
		assertFalse(new File("/data/data/com.selmedex.mrhelper/long.mp4").exists());

		// a file from the downloads (document id without "video:") names no video: nothing is uploaded
		String id = pick("content://com.android.providers.downloads.documents/document/12");
		// Only once the dialog has closed is the missing answer meaningful.
		TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertNull(page.result(id));
	}

	@Test
	public void shareTargetsStartSendAndCancelClosesPage() {
		String id = page.exec("AppPlugin", "openShare", "周末好课", "一起来学书法", "", "http://127.0.0.1/c/9");
		// The one dialog opened above serves all three targets. Each click starts a chooser whose
		// EXTRA_INTENT is a send intent with the title as subject, and the description and link
		// joined by one space as text.
		for (int target : new int[] { R.id.ll_wx, R.id.ll_friend, R.id.ll_QQ }) {
			ShadowDialog.getLatestDialog().findViewById(target).performClick();
			Intent send = shadowOf(page.activity()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SEND, send.getAction());
			assertEquals("周末好课", send.getStringExtra(Intent.EXTRA_SUBJECT));
			assertEquals("一起来学书法 http://127.0.0.1/c/9", send.getStringExtra(Intent.EXTRA_TEXT));
		}
		// After the targets have been used, the page is answered with true and the activity stays
		// open.
		assertEquals("Sstrue", page.await(id));
		assertFalse(page.activity().isFinishing());

		id = page.exec("AppPlugin", "openShare", "周末好课", "一起来学书法", "", "http://127.0.0.1/c/9");
		// Cancel instead answers false and finishes the activity, closing the page.
		ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
		assertEquals("Ssfalse", page.await(id));
		assertTrue(page.activity().isFinishing());
	}
}
