package com.selmedex.mrhelper.ui.common;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selmedex.mrhelper.R;
import com.selmedex.mrhelper.db.DBManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 城市选择：城市取自城市数据库，按拼音排序、首字母分组；选中后结果extra "data" 为城市名
 */
public class CitySelectActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_city_select);
		setActivityHeader("选择城市");
		setHeaderBackOnclick(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		final List<String> names = new ArrayList<String>();
		final List<String> letters = new ArrayList<String>();
		SQLiteDatabase db = DBManager.getCityDatabase();
		Cursor cursor = db.rawQuery("SELECT name, upper(substr(pinyin, 1, 1)) FROM city ORDER BY pinyin", null);
		while (cursor.moveToNext()) {
			names.add(cursor.getString(0));
			letters.add(cursor.getString(1));
		}
		cursor.close();
		db.close();

		ListView list = (ListView) findViewById(R.id.city_list);
		list.setAdapter(new ArrayAdapter<String>(this, R.layout.city_item, R.id.name, names) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				TextView alpha = (TextView) view.findViewById(R.id.alpha);
				alpha.setText(letters.get(position));
				// 每组首字母只在该组第一个城市上显示
				alpha.setVisibility(position == 0 || !letters.get(position).equals(letters.get(position - 1)) ? View.VISIBLE : View.GONE);
				return view;
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				setResult(RESULT_OK, getIntent().putExtra("data", names.get(position)));
				finish();
			}
		});
	}
}
