/*
 * Runs one flow for both photo sources. The upload plug-in shows a source dialog, and the test
 * answers the camera or gallery request with a 60x40 JPEG. It then runs the crop activity the
 * plug-in starts, hands its result back and checks the URLs the page receives. The camera variant
 * also registers the video tests' media provider, whose call answers with the file's own URI.
 */
package plugins.photoupload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.selmedex.mrhelper.R;
import com.selmedex.mrhelper.TestSupport;
import com.selmedex.mrhelper.common.imgcrop.CropImage;
import com.selmedex.mrhelper.user.CurrentUserManager;
import com.selmedex.mrhelper.user.UserInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import cordova.UrlDictMapping;
import cordova.WebPage;
import plugins.appmgmt.VideoShareTest;

/** J28: a gallery or camera photo is cropped to the page's ratio, compressed and uploaded; the page gets its URLs. */
@RunWith(RobolectricTestRunner.class)
public class PhotoUploadWebTest {

	@Test
	public void galleryPhotoCroppedAndUploaded() throws Exception {
		photoCroppedAndUploaded(false);
	}

	@Test
	public void cameraPhotoCroppedAndUploaded() throws Exception {
		Robolectric.setupContentProvider(VideoShareTest.Media.class, "media");
		photoCroppedAndUploaded(true);
	}

	private void photoCroppedAndUploaded(boolean camera) throws Exception {
		TestSupport.startServer();
		CurrentUserManager.setCurrentUser(UserInfo.fromUserInfo(TestSupport.registerUser(TestSupport.newMobile(), "abc123", 1)));
		WebPage page = WebPage.open(UrlDictMapping.getLocalHtml("teachPhoto"));
		Activity activity = page.activity();
		// The two 1 arguments ask for a 1:1 crop, which the 40x40 result checked below bears out.
		String id = page.exec("UploadPhotoPlugin", "pickPhoto", 1, 1);
		ShadowDialog.getLatestDialog().findViewById(camera ? R.id.item_camera : R.id.item_photo).performClick();
		IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(camera ? MediaStore.ACTION_IMAGE_CAPTURE : Intent.ACTION_PICK, pick.intent.getAction());

		// the camera writes into the intent's EXTRA_OUTPUT file; the gallery hands back its photo's URI
		File photo = camera ? new File(((Uri) pick.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())
				: new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery.jpg");
		FileOutputStream out = new FileOutputStream(photo);
		Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		// The camera answers with no data because its picture is already in EXTRA_OUTPUT; the
		// gallery answers with the file's URI.
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, camera ? null : new Intent().setData(Uri.fromFile(photo)));

		IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
		// The crop request runs as a real activity built from that intent. setup takes it through
		// create, start and resume before save is clicked.
		CropImage cropImage = Robolectric.buildActivity(CropImage.class, crop.intent).setup().get();
		cropImage.findViewById(R.id.save).performClick();
		String cropped = shadowOf(cropImage).getResultIntent().getStringExtra("image-path");
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		// Decoding bounds only reads the size. A 60x40 picture cropped to 1:1 keeps the full
		// height of 40, giving 40x40.
		BitmapFactory.decodeFile(cropped, bounds);
		assertEquals(40, bounds.outWidth);
		assertEquals(40, bounds.outHeight);
		// Passing the crop activity's code and intent back completes the plug-in's flow and leads
		// to the upload.
		shadowOf(activity).receiveResult(crop.intent, shadowOf(cropImage).getResultCode(), shadowOf(cropImage).getResultIntent());

		JSONObject result = new JSONObject(page.await(id).substring(1));
		String resourceId = result.getString("resourceId");
		// After its leading character, the answer is JSON whose image URL reads the uploaded
		// resource from the server. The thumbnail URL names the same resource.
		assertEquals(TestSupport.BASE + "/resource/client.do?method=read&resourceId=" + resourceId, result.getString("imageUrl"));
		assertTrue(result.getString("thumbUrl").endsWith("resourceId=" + resourceId));
		assertTrue(IOUtils.toByteArray(new URL(result.getString("imageUrl"))).length > 0);
	}
}
