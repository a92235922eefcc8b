package com.selmedex.mrhelper.common.imgcrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.selmedex.mrhelper.R;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片剪切: shows the image at extra "image-path", turns it left or right, and on save keeps the
 * largest centred part of ratio aspectX:aspectY (0 keeps the whole image), written back to the same
 * path, which is returned as extra "image-path".
 */
public class CropImage extends Activity implements View.OnClickListener {
	private static final int MAX_SIDE = 1024;
	private String mPath;
	private Bitmap mBitmap;
	private ImageView mImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cropimage);
		mPath = getIntent().getStringExtra("image-path");
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(mPath, options);
		options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / MAX_SIDE);
		options.inJustDecodeBounds = false;
		mBitmap = BitmapFactory.decodeFile(mPath, options);
		if (mBitmap == null) {
			finish();
			return;
		}
		mImage = (ImageView) findViewById(R.id.image);
		mImage.setImageBitmap(mBitmap);
		findViewById(R.id.discard).setOnClickListener(this);
		findViewById(R.id.rotateLeft).setOnClickListener(this);
		findViewById(R.id.rotateRight).setOnClickListener(this);
		findViewById(R.id.save).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.discard:
			finish();
			break;
		case R.id.rotateLeft:
			transform(-90, 0, 0, mBitmap.getWidth(), mBitmap.getHeight());
			break;
		case R.id.rotateRight:
			transform(90, 0, 0, mBitmap.getWidth(), mBitmap.getHeight());
			break;
		case R.id.save:
			int w = mBitmap.getWidth(), h = mBitmap.getHeight();
			int x = getIntent().getIntExtra("aspectX", 0), y = getIntent().getIntExtra("aspectY", 0);
			if (x > 0 && y > 0) {
				w = Math.min(w, h * x / y);
				h = Math.min(h, w * y / x);
			}
			transform(0, (mBitmap.getWidth() - w) / 2, (mBitmap.getHeight() - h) / 2, w, h);
			try {
				FileOutputStream out = new FileOutputStream(mPath);
				mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.close();
				setResult(RESULT_OK, new Intent().putExtra("image-path", mPath));
			} catch (IOException e) {
				e.printStackTrace();
			}
			finish();
			break;
		}
	}

	private void transform(int degrees, int left, int top, int width, int height) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		mBitmap = Bitmap.createBitmap(mBitmap, left, top, width, height, matrix, true);
		mImage.setImageBitmap(mBitmap);
	}
}
