/*
 * Shows one full-size image on a zoomable view, loaded either from a local file or from a URL
 * according to the source-type extra; tapping the image closes the screen. If a thumbnail URL is
 * given, the thumbnail is shown first and the full view stays hidden until the loader reports
 * completion. The inner listener drives a progress dialog from the loader's callbacks: shown on
 * start, dismissed on completion, failure or cancel, with a toast on failure.
 */
package com.selmedex.mrhelper.ui.common;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.selmedex.mrhelper.R;
import com.selmedex.mrhelper.common.utils.ImageLoadUtil;
import com.selmedex.mrhelper.common.utils.InfoTip;
import com.selmedex.mrhelper.ui.common.widget.TouchImageView;

/**
 * 浏览网络/本地大图
 */
public class ViewImageActivity extends BaseActivity {
	/**
	 * Intent extra keys; the source type must be one of the two SOURCE_TYPE values below.
	 */
	public static final String INTENT_KEY_IMAGE_SOURCE_TYPE = "source_type";
	public static final String INTENT_KEY_FILE_PATH = "file_path";
	public static final String INTENT_KEY_IMAGE_URL = "image_url";
	public static final String INTENT_KEY_THUMB_URL = "thumb_url";
	
	public static final String SOURCE_TYPE_NETWORK = "network";
	public static final String SOURCE_TYPE_LOCAL_FILE = "local_file";
	private TouchImageView mImageview;
	private ProgressDialog mUploadFileDialog;
	private ImageLoadingHandler mImageLoadingHandler;
	private ImageView mThumbImageView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_image);
		
		mImageview = (TouchImageView) findViewById(R.id.imageView);
		mThumbImageView = (ImageView) findViewById(R.id.imageThumb);
		
		mImageLoadingHandler = new ImageLoadingHandler();
		mUploadFileDialog = new ProgressDialog(this,ProgressDialog.THEME_HOLO_DARK);
		mUploadFileDialog.setMessage("正在加载图片，请稍后...");
		mUploadFileDialog.setCanceledOnTouchOutside(false);
		
		String imageThumbUrl = getIntent().getStringExtra(INTENT_KEY_THUMB_URL);
		if(!TextUtils.isEmpty(imageThumbUrl)){
			// INVISIBLE rather than GONE keeps the full view laid out while the thumbnail stands
			// in for it.
			mImageview.setVisibility(View.INVISIBLE);
			mThumbImageView.setVisibility(View.VISIBLE);
			ImageLoadUtil.displayImage(imageThumbUrl, mThumbImageView);
		}
		else{
			mImageview.setVisibility(View.VISIBLE);
			mThumbImageView.setVisibility(View.INVISIBLE);
		}
		
		// The source-type extra is required: if it is absent, getStringExtra returns null and
		// equals throws. A value matching neither type loads nothing.
		if(getIntent().getStringExtra(INTENT_KEY_IMAGE_SOURCE_TYPE).equals(SOURCE_TYPE_LOCAL_FILE)){
			String filePath = getIntent().getStringExtra(INTENT_KEY_FILE_PATH);
			if(!filePath.startsWith("file://")){
				filePath = "file://"+filePath;
			}
			ImageLoadUtil.displayImage(filePath,mImageview,mImageLoadingHandler);
			
		}else if(getIntent().getStringExtra(INTENT_KEY_IMAGE_SOURCE_TYPE).equals(SOURCE_TYPE_NETWORK)){
			String imageUrl = getIntent().getStringExtra(INTENT_KEY_IMAGE_URL);
			ImageLoadUtil.displayImage(imageUrl, mImageview,mImageLoadingHandler);
		}
		
		mImageview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}
	
	class ImageLoadingHandler implements ImageLoadingListener{
		@Override
		public void onLoadingStarted(String imageUri,View view) {
			mUploadFileDialog.show();
		}
		@Override
		public void onLoadingFailed(String imageUri,View view ,FailReason failReason) {
			// Any exception from dismissing is ignored so the failure toast still shows.
			try{
				if(mUploadFileDialog.isShowing()){
					mUploadFileDialog.dismiss();
				}
			}catch(Exception e){
				
			}
			InfoTip.show(ViewImageActivity.this, "图片加载失败");
		}
		@Override
		public void onLoadingComplete(String imageUri,View view ,Bitmap loadedImage) {
			try{
				if(mUploadFileDialog.isShowing()){
					mUploadFileDialog.dismiss();
				}
			}catch(Exception e){
				
			}
			
			// Swaps the thumbnail out for the loaded full image.
			mImageview.setVisibility(View.VISIBLE);
			mThumbImageView.setVisibility(View.INVISIBLE);
		}
		@Override
		public void onLoadingCancelled(String imageUri,View view ) {
			try{
				if(mUploadFileDialog.isShowing()){
					mUploadFileDialog.dismiss();
				}
			}catch(Exception e){
				
			}
		}
	}
}
