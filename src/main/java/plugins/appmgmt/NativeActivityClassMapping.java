/*
 * Maps names sent by the page to native activity classes for AppPlugin's showNativeActivity
 * actions; the table is filled once in the static block and only read afterwards.
 */
package plugins.appmgmt;

import com.selmedex.mrhelper.ui.common.CitySelectActivity;
import com.selmedex.mrhelper.ui.teacher.TeacherDetailActivity;
import com.selmedex.mrhelper.ui.teacher.TeacherListActivity;
import com.selmedex.mrhelper.ui.teacher.TeacherMapActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * native 页面映射
 * 
 */
public class NativeActivityClassMapping {
	private static Map<String, Class> mapping = new HashMap();

	static {
		// 教授列表
		mapping.put("teacherList", TeacherListActivity.class);
		// 教授详情
		mapping.put("teacherDetail", TeacherDetailActivity.class);
		// 教授地图
		mapping.put("teacherMap", TeacherMapActivity.class);
		//选择城市
		mapping.put("selectCity", CitySelectActivity.class);
	}

	/**
	 * Keys are case-sensitive, so "teacherlist" or any unlisted name returns null.
	 */
	public static Class getClass(String name) {
		return mapping.get(name);
	}
}
