/*
 * Lets the user type text and pick photos, shown in a four-column grid that always ends with an
 * "add" tile. The list starts with one empty PhotoModel as that tile, and every insert goes before
 * it, so the last position is always the add tile. Tapping the add tile opens
 * PhotoSelectorActivity, and the chosen photos come back through onActivityResult. Long-pressing a
 * photo turns on delete mode, which shows every delete button until the next tap on a tile. The
 * header's right button only shows a tip.
 */
package com.selmedex.mrhelper.ui.msg;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.photoselector.model.PhotoModel;
import com.photoselector.ui.PhotoSelectorActivity;
import com.selmedex.mrhelper.R;
import com.selmedex.mrhelper.application.GlobalVars;
import com.selmedex.mrhelper.common.utils.ImageLoadUtil;
import com.selmedex.mrhelper.common.utils.InfoTip;
import com.selmedex.mrhelper.ui.common.BaseActivity;
import com.selmedex.mrhelper.ui.common.ViewImageActivity;
import com.selmedex.mrhelper.ui.common.adapter.BaseAdapterHelper;
import com.selmedex.mrhelper.ui.common.adapter.QuickAdapter;
import com.selmedex.mrhelper.ui.common.widget.NoScrollGridView;

import java.util.ArrayList;
import java.util.List;

public class SendPhotoActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Grid that shows the selected photos plus the trailing add tile, fed by mAdapter.
	 */
	private NoScrollGridView mNsgv;
	// 输入框
	private EditText mTxt;
	// 底部图片适配器
	private QuickAdapter<PhotoModel> mAdapter;

	// GirdView中显示初始的图片数据
	private List<PhotoModel> mPhotoList = new ArrayList<PhotoModel>();
	// 用于判断是不是选择图片后返回
	private static int SELECT_IMAGE_CODE = 0x0001;
	/**
	 * Width of the screen in pixels, read once in onCreate and used only to size the tiles.
	 */
	private int screenWidth;
	// GridView中图片的尺寸
	private int imageSize;
	// 标记GridView是否为删除模式
	private boolean delMode = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 拿到当前屏幕的宽度，用于图片的裁剪显示
		screenWidth = GlobalVars.getScreenInfo(this).widthPixels;
		// 设置图片的尺寸
		imageSize = (screenWidth - ImageLoadUtil.dp2px(this, 96)) / 4;

		// 初始数据里要包括添加图片的图标
		mPhotoList.add(new PhotoModel());

		// imageSize is worked out before the layout is inflated, because the adapter's convert
		// reads it for every tile.
		setContentView(R.layout.activity_send_txt_photo);

		((LinearLayout) findViewById(R.id.activity_header_back)).setOnClickListener(this);

		((Button) findViewById(R.id.activity_header_right)).setOnClickListener(this);
		// 输入框
		mTxt = (EditText) findViewById(R.id.et_txt);

		mNsgv = (NoScrollGridView) findViewById(R.id.nsg_photo);
		// The adapter is built over mPhotoList, which at this point holds only the add-tile
		// placeholder.
		mAdapter = getAdapter();

		mNsgv.setAdapter(mAdapter);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled selection or any other request code leaves the grid unchanged.
		if (resultCode == RESULT_OK && requestCode == SELECT_IMAGE_CODE) {
			Bundle bundle = data.getExtras();
			// The selector returns its list under the "photos" extra. It is inserted at index 0 so
			// the placeholder stays last; for example [add] plus two picks becomes [p1, p2, add].
			mPhotoList.addAll(0, (List<PhotoModel>) bundle.get("photos"));
			// 更新GridView
			mAdapter.refreshData(mPhotoList);
		}
	}

	private QuickAdapter<PhotoModel> getAdapter() {

		// Tile sizes, images and click handlers are all set inside convert, so rebinding after
		// notifyDataSetChanged or refreshData applies the current delMode to every tile.
		return new QuickAdapter<PhotoModel>(this, R.layout.grid_photo_item, mPhotoList) {

			@Override
			protected void convert(final BaseAdapterHelper helper, final PhotoModel item) {
				ImageView iv = helper.getView(R.id.item_img);

				// 设置图片的显示尺寸
				ViewGroup.LayoutParams params = iv.getLayoutParams();
				// Tiles are square with side imageSize; on a 1080 px wide screen where dp2px(this,
				// 96) returns 288, each side is (1080 - 288) / 4 = 198 px.
				params.width = imageSize;
				params.height = imageSize;
				iv.setLayoutParams(params);

				// The last position is the placeholder, which gets the add icon, never shows a
				// delete button, and never displays an image.
				if (helper.getPosition() == mPhotoList.size() - 1) {
					iv.setImageResource(R.drawable.icon_photo_add);
					helper.setVisible(R.id.btn_del, false);
					helper.setOnClickListener(R.id.item_img, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Tapping the add tile also leaves delete mode before the selector
							// opens.
							closeDeleteMode();
							// 如果点击了最后一个，就打开相片选择界面
							Intent i = new Intent(SendPhotoActivity.this, PhotoSelectorActivity.class);
							// The selector is given 9 under "key_max" on every launch, whatever is
							// already in the grid.
							i.putExtra("key_max", 9);
							i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
							startActivityForResult(i, SELECT_IMAGE_CODE);
						}
					});
				} else {
					ImageLoadUtil.displayImage("file://" + item.getOriginalPath(), iv);
					// Delete buttons appear on real photos only while delMode is set.
					helper.setVisible(R.id.btn_del, delMode);
					helper.setOnClickListener(R.id.btn_del, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// 通过Helper的位置定位是删除哪个数据
							mPhotoList.remove(helper.getPosition());
							// The position is read when the button is clicked, and removing it
							// shifts the later photos down while the placeholder stays last.
							mAdapter.refreshData(mPhotoList);
						}
					});
					helper.setOnLongClickListener(R.id.item_img, new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							// 如果长按了，那就切换到删除模式
							switchToDeleteMode();
							// Returning true consumes the long press, so the item's click handler
							// does not also run and switch delete mode straight back off.
							return true;
						}
					});
					helper.setOnClickListener(R.id.item_img, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							closeDeleteMode();
							// 如果点击了，那就显示大图
							Intent i = new Intent(SendPhotoActivity.this, ViewImageActivity.class);
							i.putExtra("source_type", "local_file");
							i.putExtra("file_path", item.getOriginalPath());
							startActivity(i);
						}
					});
				}
			}
		};
	}

	/**
	 * 单击事件关闭删除模式
	 */
	private void closeDeleteMode() {
		// The grid is redrawn only when the mode actually changes, so ordinary taps outside delete
		// mode don't rebind every tile.
		if (delMode) {
			delMode = false;
			// 更新Grid
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 开启删除模式
	 */
	private void switchToDeleteMode() {
		// 开启删除模式
		delMode = true;
		// 更新Grid
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		// Handles only the two header views registered in onCreate.
		switch (v.getId()) {
		case R.id.activity_header_right:
			InfoTip.show(this, "发布照片");
			break;
		case R.id.activity_header_back:
			onBackPressed();
			break;
		}
	}
}
