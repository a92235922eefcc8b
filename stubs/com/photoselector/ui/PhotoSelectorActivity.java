// Small working replacement for the photo selector's PhotoSelectorActivity: lists the device's images from MediaStore, lets the user tick up to key_max and returns them as PhotoModels in the bundle "photos".
package com.photoselector.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.photoselector.model.PhotoModel;

import java.util.ArrayList;

public class PhotoSelectorActivity extends Activity {
	private ArrayList<String> mPaths = new ArrayList<String>();
	private ArrayList<String> mChosen = new ArrayList<String>();
	private int mMax;
	private Button mDone;
	private BaseAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mMax = getIntent().getIntExtra("key_max", 10);
		Cursor c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
		if (c != null) {
			while (c.moveToNext()) {
				mPaths.add(c.getString(0));
			}
			c.close();
		}

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		mDone = new Button(this);
		mDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<PhotoModel> photos = new ArrayList<PhotoModel>();
				for (String path : mChosen) {
					photos.add(new PhotoModel(path));
				}
				Bundle bundle = new Bundle();
				bundle.putSerializable("photos", photos);
				setResult(RESULT_OK, new Intent().putExtras(bundle));
				finish();
			}
		});
		root.addView(mDone);

		final int size = getResources().getDisplayMetrics().widthPixels / 3;
		GridView grid = new GridView(this);
		grid.setNumColumns(3);
		mAdapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return mPaths.size();
			}

			@Override
			public Object getItem(int position) {
				return mPaths.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				FrameLayout cell = (FrameLayout) convertView;
				if (cell == null) {
					cell = new FrameLayout(PhotoSelectorActivity.this);
					ImageView iv = new ImageView(PhotoSelectorActivity.this);
					iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
					cell.addView(iv, new FrameLayout.LayoutParams(size, size));
					CheckBox cb = new CheckBox(PhotoSelectorActivity.this);
					cb.setClickable(false);
					cb.setFocusable(false);
					cell.addView(cb);
				}
				ImageLoader.getInstance().displayImage("file://" + mPaths.get(position), (ImageView) cell.getChildAt(0));
				((CheckBox) cell.getChildAt(1)).setChecked(mChosen.contains(mPaths.get(position)));
				return cell;
			}
		};
		grid.setAdapter(mAdapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String path = mPaths.get(position);
				if (mChosen.contains(path)) {
					mChosen.remove(path);
				} else if (mChosen.size() < mMax) {
					mChosen.add(path);
				} else {
					Toast.makeText(PhotoSelectorActivity.this, "最多选择" + mMax + "张", Toast.LENGTH_SHORT).show();
				}
				showCount();
			}
		});
		root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		showCount();
		setContentView(root);
	}

	private void showCount() {
		mDone.setText("完成(" + mChosen.size() + "/" + mMax + ")");
		mAdapter.notifyDataSetChanged();
	}
}
