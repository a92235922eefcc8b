/*
 * Lets the page pick a photo from the gallery or camera, crop it to the aspect ratio given as the
 * first two arguments, compress it and upload it, then return the server resource id and URLs.
 * Control passes from execute to the chooser dialog, then onClick, then onActivityResult for the
 * pick or capture, and into the crop activity. The crop result starts UploadPhotoTask, whose
 * onPostExecute completes the stored callback. mImageSavePath and mImageFilePath carry file
 * locations between these steps, so "pickPhoto" must run before any result arrives.
 */
package plugins.photoupload;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;

import com.selmedex.mrhelper.R;
import com.selmedex.mrhelper.common.files.ResourceFileManager;
import com.selmedex.mrhelper.common.imgcrop.CropImage;
import com.selmedex.mrhelper.common.network.UploadUtil;
import com.selmedex.mrhelper.common.network.UrlConstants;
import com.selmedex.mrhelper.common.utils.ImageUtil;
import com.selmedex.mrhelper.common.utils.Tools;
import com.selmedex.mrhelper.user.CurrentUserManager;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * My app custom plugin for Cordova.
 * 
 */
@SuppressLint("InflateParams")
public class UploadPhotoPlugin extends CordovaPlugin implements View.OnClickListener {
	
	private Activity mActivity;

	private String mImageSavePath;
	// 剪切图片的宽高比例
	private int x = 1, y = 1;
	/** 相册选择 */
	private static final int PHOTO_GALLERY_ACTIVITY_REQUEST = 1;
	/** 相机拍照 */
	private static final int CAMERA_CAPTURE_ACTIVITY_REQUEST = 2;
	/** 剪切图片 */
	private static final int PHOTO_PICKED_WITH_DATA = 3;

	private String mImageFilePath;

	// 上传头像弹窗，的布局
	private Dialog mDialogSelectUpload;
	
	private CallbackContext mCallbackContext;

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
			throws JSONException {
		// The callback is kept so the asynchronous result handlers can finish it later; a new call
		// replaces it.
		mCallbackContext = callbackContext;
		// optInt yields 0 when an argument is missing, and these values go straight to the crop
		// activity as aspectX and aspectY.
		x = args.optInt(0);
		y = args.optInt(1);
		if(mActivity == null){
			mActivity = cordova.getActivity();
		}
		if ("pickPhoto".equals(action)) {
			// Every temporary and cropped file goes into the current user's image directory.
			mImageSavePath = ResourceFileManager.getUserImageDir(CurrentUserManager.getCurrentUser().getUserId());
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showUploadSelectDialog(mActivity);
				}
			});
			return true;
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.item_photo:
			mDialogSelectUpload.dismiss();
			startPhotoGallery();
			break;

		case R.id.item_camera:
			mDialogSelectUpload.dismiss();
			startCameraCapture();
			break;

		default:
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {

		case PHOTO_GALLERY_ACTIVITY_REQUEST:
			if (resultCode == Activity.RESULT_OK) {
				// Content URIs from the gallery are copied into a timestamped file, so the crop
				// activity always gets a real file path.
				Uri uri = data.getData();
				ContentResolver cr = mActivity.getContentResolver();
				String cacheFileName = System.currentTimeMillis() + ".JPG";
				File destFile = new File(mImageSavePath + File.separator
						+ cacheFileName);
				try {
					FileUtils.copyInputStreamToFile(cr.openInputStream(uri),
							destFile);
				} catch (Exception e) {
					// Without the copy there is nothing to crop or upload.
					e.printStackTrace();
					mCallbackContext.error("上传失败");
					break;
				}
				mImageFilePath = destFile.getAbsolutePath();
				doCropPhoto(Uri.fromFile(destFile));// 剪切
				mDialogSelectUpload.dismiss();

			}
			break;

		case CAMERA_CAPTURE_ACTIVITY_REQUEST:
			if (resultCode == Activity.RESULT_OK) {// 用户确认拍照操作
				// The camera wrote to the path chosen in startCameraCapture, so that stored path
				// is read here rather than the result intent.
				File file = new File(mImageFilePath);
				doCropPhoto(Uri.fromFile(file));// 剪切
			}
			break;

		case PHOTO_PICKED_WITH_DATA:
			if (resultCode == Activity.RESULT_OK) {
				// CropImage returns the cropped file path under the same "image-path" key it was
				// given; a null path means nothing is uploaded.
				String path = data.getStringExtra("image-path");
				if (path != null) {
					File destFile = new File(mImageSavePath + File.separator
							+ System.currentTimeMillis() + ".jpg");
					// Recompresses the crop at quality 80 into a new timestamped .jpg and uploads
					// the file path that compressImage returns.
					mImageFilePath = ImageUtil.compressImage(path,
							destFile.getAbsolutePath(), 80);
					new UploadPhotoTask(mActivity, mImageFilePath,
							"/resource/client.do?method=upload&fileType=image")
							.execute();
					// Cleared after the task has taken its own reference, so the next pick starts
					// with no stale path.
					mImageFilePath = null;
					mDialogSelectUpload.dismiss();
				}
			}
			break;
		}
	}

	/**
	 * 上传头像的dialog
	 * 
	 * @param contex
	 * @return Dialog
	 */
	private Dialog showUploadSelectDialog(Context contex) {
		// The dialog and its two click listeners are built once and reused on later calls.
		if (mDialogSelectUpload == null) {
			mDialogSelectUpload = new Dialog(mActivity,
					R.style.CommonDialog);
			View viewDialog = LayoutInflater.from(contex).inflate(
					R.layout.dialog_upload_avator, null);
			viewDialog.findViewById(R.id.item_photo).setOnClickListener(
					UploadPhotoPlugin.this);
			viewDialog.findViewById(R.id.item_camera).setOnClickListener(
					UploadPhotoPlugin.this);

			mDialogSelectUpload.setContentView(viewDialog);
			mDialogSelectUpload.setCanceledOnTouchOutside(true);

		}
		mDialogSelectUpload.show();
		return mDialogSelectUpload;
	}

	/**
	 * 获取相册
	 */
	private void startPhotoGallery() {
		Intent photoGallery = new Intent(Intent.ACTION_PICK,
				android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		cordova.startActivityForResult(this, photoGallery, PHOTO_GALLERY_ACTIVITY_REQUEST);
	}

	/**
	 * 相机拍照
	 */
	private void startCameraCapture() {
		Intent cameraCapture = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);
		String fileName = System.currentTimeMillis() + ".JPG";
		File captureFile = new File(mImageSavePath, fileName);
		// The chosen path is saved before launching, because the camera writes to EXTRA_OUTPUT and
		// onActivityResult needs that path to crop the file.
		mImageFilePath = captureFile.getAbsolutePath();
		Uri uri = Uri.fromFile(captureFile);
		cameraCapture.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		cameraCapture.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
		cordova.startActivityForResult(this, cameraCapture, CAMERA_CAPTURE_ACTIVITY_REQUEST);
	}

	/**
	 * 图片选择之后剪切
	 */
	private void doCropPhoto(Uri data) {
		Intent intent = new Intent(mActivity,
				CropImage.class);
		// Only the file path is passed, which is why the gallery result is first copied to a file.
		intent.putExtra("image-path", data.getPath());
		intent.putExtra("scale", true);
		intent.putExtra("aspectX", x);
		intent.putExtra("aspectY", y);
		cordova.startActivityForResult(this, intent, PHOTO_PICKED_WITH_DATA);
	}
	
	/**
	 * Uploads one file in the background behind a progress dialog and turns the server reply into
	 * the plugin callback.
	 */
	class UploadPhotoTask extends AsyncTask<Void, Integer, Integer> {

		private Context context;
		private UploadUtil mUpload;
		private ProgressDialog pDialog;
		private String requestURL;
		private String filePath;
		private boolean success;
		private String mResourceId;

		public UploadPhotoTask(Context context, String filePath,
				String requestURL) {
			this.context = context;
			this.filePath = filePath;
			this.requestURL = requestURL;
		}

		@Override
		@SuppressLint("InlinedApi")
		protected void onPreExecute() {
			pDialog = new ProgressDialog(context, ProgressDialog.THEME_HOLO_DARK);
			pDialog.setMessage("正在上传，请稍后...");
			pDialog.setCanceledOnTouchOutside(false);
			pDialog.show();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			try {
				mUpload = UploadUtil.getInstance();
				// The reply must hold "success" as the string "true"; "data" is itself parsed as a
				// JSON object and holds "resourceId".
				String json = mUpload.uploadFile(filePath, requestURL);
				success = Tools.getJsonString(new JSONObject(json), "success")
						.equals("true");
				if (success) {
					mResourceId = Tools.getJsonString(new JSONObject(
							Tools.getJsonString(new JSONObject(json), "data")),
							"resourceId");
				}
			} catch (Exception e) {
				e.printStackTrace();
				success = false;
			}
			// The Integer result is unused; the outcome is passed through the success and
			// mResourceId fields.
			return null;
		}

		@Override
		protected void onPostExecute(Integer integer) {
			pDialog.cancel();
			if (success) {
				// A failed put is only logged, so the success callback still fires with whatever
				// fields were added.
				JSONObject result = new JSONObject();
				try {
					result.put("resourceId", mResourceId);
					result.put("imageUrl", UrlConstants.getResourceUrl(mResourceId));
					result.put("thumbUrl", UrlConstants.getImageThumbUrl(mResourceId));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				mCallbackContext.success(result);
			} else {
				mCallbackContext.error("上传失败");
			}
		}

	}

}
