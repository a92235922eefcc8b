/*
 * Lists the teachers near the user as plain text rows. LocationHelper reports either a fix, whose
 * city and coordinates are used directly, or a failure, which falls back to the cached current
 * city or a fixed default. Both paths end in postTeacherList, which requests the teacher list for
 * that place and fills the ListView. Tapping a row opens the matching teacher's detail page.
 */
package com.selmedex.mrhelper.ui.teacher;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selmedex.mrhelper.R;
import com.selmedex.mrhelper.common.cache.CacheManager;
import com.selmedex.mrhelper.common.network.RequestCallback;
import com.selmedex.mrhelper.common.network.RequestHelper;
import com.selmedex.mrhelper.common.network.ResponseEntity;
import com.selmedex.mrhelper.common.network.UrlConstants;
import com.selmedex.mrhelper.common.utils.InfoTip;
import com.selmedex.mrhelper.common.utils.ParamBuilder;
import com.selmedex.mrhelper.entites.Teacher;
import com.selmedex.mrhelper.ui.common.BaseActivity;
import com.selmedex.mrhelper.ui.common.location.LocationHelper;
import com.selmedex.mrhelper.user.Locate;

import cordova.UrlDictMapping;

import java.util.ArrayList;
import java.util.List;

/**
 * 附近的老师：按当前位置列出老师及其距离（不用地图）
 */
public class TeacherMapActivity extends BaseActivity {

	private ListView mList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mode_map);
		setActivityHeader("附近的老师");
		setHeaderBackOnclick(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mList = (ListView) findViewById(R.id.list);
		// The request can only start once LocationHelper calls back, so the list stays empty until
		// then.
		new LocationHelper(this, new LocationHelper.OnLocationListener() {
			@Override
			public void onSuccess(String city, String address, String latlng) {
				((TextView) findViewById(R.id.tv_city)).setText(address);
				postTeacherList(city, latlng);
			}

			@Override
			public void onFailed(String msg) {
				// 定位失败时按缓存的当前城市查询，没有则默认天津
				Locate locate = (Locate) CacheManager.getPublicDataCache().getCache("current_city");
				// The default keeps the Locate format of longitude first, so both paths pass
				// coordinates of the same shape to postTeacherList.
				if (locate == null) locate = new Locate("天津市", "天津市", "117.20,39.13");
				((TextView) findViewById(R.id.tv_city)).setText(locate.getCity());
				postTeacherList(locate.getCity(), locate.getLatlng());
			}
		});
	}

	private void postTeacherList(String city, String latlng) {
		// The query parameter is sent empty, so only city and location go with the request as
		// filters.
		RequestHelper.sendAsyncRequest(UrlConstants.LOAD_HOME_TEACHER_LIST, ParamBuilder.buildParam("city", city).append("query", "")
				.append("location", latlng).toHashMap(), new RequestCallback() {
			@Override
			public void onStart() {
			}

			@Override
			public void onSuccess(ResponseEntity response) {
				if (!response.isSuccess()) {
					// A refusal from the server shows the server's own message; a transport
					// failure shows the generic network error instead.
					InfoTip.show(TeacherMapActivity.this, response.getErrorMessage());
					return;
				}
				// Each row is built from the teacher at the same index, for example "name  course
				// 2.5km", so a row's position is also the index into teachers used by the click
				// listener. A null list gives an empty adapter.
				final List<Teacher> teachers = Teacher.fromJson(response.getDataObject().optJSONArray("list"));
				List<String> rows = new ArrayList<String>();
				for (int i = 0; teachers != null && i < teachers.size(); i++) {
					Teacher t = teachers.get(i);
					rows.add(t.getTeacherName() + "  " + t.getCourseName() + "  " + t.getDistance() + "km");
				}
				mList.setAdapter(new ArrayAdapter<String>(TeacherMapActivity.this, android.R.layout.simple_list_item_1, rows));
				mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						Intent intent = new Intent(TeacherMapActivity.this, TeacherDetailActivity.class);
						// The detail URL is the local teacher page plus "?id=" and the id of the
						// tapped teacher, and it opens with the loading indicator shown.
						intent.putExtra("url", UrlDictMapping.getLocalHtml("teacher") + "?id=" + teachers.get(position).getId());
						intent.putExtra("show_loading_on_start", true);
						startActivity(intent);
					}
				});
			}

			@Override
			public void onFailure(Exception ex) {
				InfoTip.show(TeacherMapActivity.this, getString(R.string.pub_network_error));
			}

			@Override
			public void onFinish() {
			}
		});
	}
}
