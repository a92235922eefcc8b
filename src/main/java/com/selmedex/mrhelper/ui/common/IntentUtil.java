/*
 * Builds and launches the intents the UI uses to pick a gallery photo, take a camera photo into a
 * chosen folder, crop a picked image to a square, and open the dialer or SMS composer. Each launch
 * for a result carries one of the request-code constants, so the calling Fragment or Activity can
 * tell in onActivityResult which flow returned. The camera photo's path is created here and handed
 * back to the caller, which must keep it to find the photo later.
 */
package com.selmedex.mrhelper.ui.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import com.selmedex.mrhelper.common.imgcrop.CropImage;

import java.io.File;

public class IntentUtil {
	/**
	 * Request codes 100, 200 and 300 are distinct so results from camera, gallery and crop can be
	 * told apart.
	 */
	public static final int CAMERA_CAPTURE_ACTIVITY_REQUEST = 100;
	public static final int PHOTO_GALLERY_ACTIVITY_REQUEST = 200;
	public static final int PHOTO_CUT_ACTIVITY_REQUEST = 300;
	public static final int WORKGROUP_ACTIVITY_RESULT_CODE = 400;
	public static final String INTENT_KEY_SINGLE_CHAT_ID = "single_chat_id";
	public static final String INTENT_KEY_WORKGROUP_ID = "workgroup_id";
	
	public static void startPhotoGallery(Fragment fg) {
		Intent photoGallery = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		fg.startActivityForResult(photoGallery, PHOTO_GALLERY_ACTIVITY_REQUEST);
	}
	public static void startPhotoGallery(Activity act) {
		Intent photoGallery = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		act.startActivityForResult(photoGallery, PHOTO_GALLERY_ACTIVITY_REQUEST);
	}
	
	/**
	 * Returns the path that the camera writes the photo to.
	 */
	public static String startCameraCapture(Fragment fg, String mImageSavePath, String mCameraCaptureFile) {
		Intent cameraCapture = new Intent(
				android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		// The file name is the current time in milliseconds, so a clock of 1234 with
		// mImageSavePath "/sdcard/pic" gives /sdcard/pic/1234.JPG.
		String fileName = System.currentTimeMillis() + ".JPG";
		File captureFile = new File(mImageSavePath, fileName);
		// Assigning the parameter changes only the local copy, since Java passes references by
		// value; callers get the path only through the return value.
		mCameraCaptureFile = captureFile.getAbsolutePath();
		Uri uri = Uri.fromFile(captureFile);
		cameraCapture.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		cameraCapture.putExtra("android.intent.extra.videoQuality", 1);
		fg.startActivityForResult(cameraCapture, CAMERA_CAPTURE_ACTIVITY_REQUEST);
		return mCameraCaptureFile;
	}
	
	@Deprecated
	public static String startCameraCapture(Activity act, String mImageSavePath, String mCameraCaptureFile) {
		Intent cameraCapture = new Intent(
				android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		String fileName = System.currentTimeMillis() + ".JPG";
		File captureFile = new File(mImageSavePath, fileName);
		mCameraCaptureFile = captureFile.getAbsolutePath();
		Uri uri = Uri.fromFile(captureFile);
		cameraCapture.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		cameraCapture.putExtra("android.intent.extra.videoQuality", 1);
		// Unlike the Fragment version, the path is also placed in the intent as an extra.
		cameraCapture.putExtra("mCameraCaptureFile", mCameraCaptureFile);
		act.startActivityForResult(cameraCapture, CAMERA_CAPTURE_ACTIVITY_REQUEST);
		return mCameraCaptureFile;
	}
	
	public static void doCropPhoto(Fragment fg,Uri data) {
		Intent intent = new Intent(fg.getActivity(),
				CropImage.class);
		// The crop screen receives a file path rather than a content URI, and scale with a 1:1
		// aspect asks it for a square result.
		intent.putExtra("image-path", data.getPath());
		intent.putExtra("scale", true);
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		fg.startActivityForResult(intent, PHOTO_CUT_ACTIVITY_REQUEST);
	}
	
	public static void toCall(Context ctx,String phoneNO){
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"
				+ phoneNO));
		// FLAG_ACTIVITY_NEW_TASK lets a non-Activity context, such as an application context,
		// start the dialer.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);
	}
	
	public static void toSendMessage(Context ctx,String phoneNO){
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"
				+ phoneNO));
        ctx.startActivity(intent);
	}
}
