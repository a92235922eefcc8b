/*
 * Lets the user search for teachers by keyword. Hot-search tags come from the server and
 * past-search tags from the public cache, and both feed search, as does the search button. search
 * moves the query to the front of the history, saves and redraws it, then opens the web teacher
 * list with city, query and coordinates in the page URL. The history is held in mRecords while the
 * screen is open and is written back to the cache after each change.
 */
package com.selmedex.mrhelper.ui.teacher;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.selmedex.mrhelper.R;
import com.selmedex.mrhelper.common.cache.CacheConstants;
import com.selmedex.mrhelper.common.cache.CacheManager;
import com.selmedex.mrhelper.common.network.RequestCallback;
import com.selmedex.mrhelper.common.network.RequestHelper;
import com.selmedex.mrhelper.common.network.ResponseEntity;
import com.selmedex.mrhelper.common.network.UrlConstants;
import com.selmedex.mrhelper.common.utils.InfoTip;
import com.selmedex.mrhelper.ui.common.BaseActivity;
import com.selmedex.mrhelper.user.Locate;

import cordova.UrlDictMapping;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * 搜索老师：热门搜索取自服务端，搜索记录存在缓存中，搜索打开老师列表页；extra "mLatlng" 为当前经纬度
 */
public class SearchActivity extends BaseActivity implements View.OnClickListener {

	private EditText mInput;
	private ViewGroup mHotGroup, mRecordGroup;
	private ArrayList<String> mRecords;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		mInput = (EditText) findViewById(R.id.id_search_edit_text_input);
		mHotGroup = (ViewGroup) findViewById(R.id.id_search_populor_tag_group);
		mRecordGroup = (ViewGroup) findViewById(R.id.id_search_record_tag_group);
		findViewById(R.id.id_header_back).setOnClickListener(this);
		findViewById(R.id.id_search_btn_search).setOnClickListener(this);
		findViewById(R.id.id_clean_search_record_btn).setOnClickListener(this);

		// The cache returns an untyped object, so the stored list is cast back; if no entry is
		// stored, the history starts empty.
		mRecords = (ArrayList<String>) CacheManager.getPublicDataCache().getCache(CacheConstants.SEARCH_LIST_RECORD);
		if (mRecords == null) mRecords = new ArrayList<String>();
		showTags(mRecordGroup, mRecords);

		RequestHelper.sendAsyncRequest(UrlConstants.HOT_SEACHER, null, new RequestCallback() {
			@Override
			public void onStart() {
			}

			@Override
			public void onSuccess(ResponseEntity response) {
				if (response.isSuccess()) {
					// If "list" is missing, array is null, the loop adds nothing and the hot group
					// is simply cleared; a failed or unsuccessful request leaves the group empty.
					JSONArray array = response.getDataObject().optJSONArray("list");
					List<String> hot = new ArrayList<String>();
					for (int i = 0; array != null && i < array.length(); i++) {
						hot.add(array.optString(i));
					}
					showTags(mHotGroup, hot);
				}
			}

			@Override
			public void onFailure(Exception ex) {
			}

			@Override
			public void onFinish() {
			}
		});
	}

	/**
	 * The group is rebuilt from scratch, so calling this again after a change never duplicates
	 * tags; each tag captures its own word for its click.
	 */
	private void showTags(ViewGroup group, List<String> words) {
		group.removeAllViews();
		for (final String word : words) {
			TextView tag = new TextView(this);
			tag.setPadding(24, 16, 24, 16);
			tag.setText(word);
			tag.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					search(word);
				}
			});
			group.addView(tag);
		}
	}

	private void search(String query) {
		if (TextUtils.isEmpty(query)) {
			InfoTip.show(this, "请输入搜索内容");
			return;
		}
		// 最近的搜索排在最前，不重复
		mRecords.remove(query);
		mRecords.add(0, query);
		CacheManager.getPublicDataCache().putCache(CacheConstants.SEARCH_LIST_RECORD, mRecords);
		showTags(mRecordGroup, mRecords);

		Locate locate = (Locate) CacheManager.getPublicDataCache().getCache("current_city");
		String latlng = getIntent().getStringExtra("mLatlng"); // 尚未定位时取缓存城市的经纬度，同首页的loadMore
		Intent intent = new Intent(this, TeacherListActivity.class);
		// The city comes from the cached Locate, or the fixed default if none is cached. The
		// coordinates prefer the extra passed in and fall back to the cached city's coordinates
		// only when the extra is absent and a city is cached.
		intent.putExtra("url", UrlDictMapping.getLocalHtml("teacher_li") + "?city=" + (locate == null ? "天津市" : locate.getCity())
				+ "&query=" + query + "&latlng=" + (latlng != null || locate == null ? latlng : locate.getLatlng()));
		intent.putExtra("show_loading_on_start", true);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.id_header_back:
			finish();
			break;
		case R.id.id_search_btn_search:
			search(mInput.getText().toString().trim());
			break;
		case R.id.id_clean_search_record_btn:
			// The emptied list is saved as well, so the history is still empty on the next visit.
			mRecords.clear();
			CacheManager.getPublicDataCache().putCache(CacheConstants.SEARCH_LIST_RECORD, mRecords);
			showTags(mRecordGroup, mRecords);
			break;
		}
	}
}
