package com.selmedex.mrhelper.ui.teacher;

import com.selmedex.mrhelper.ui.web.SimpleWebActivity;

/**
 * 老师列表页（web），extras "url"、"show_loading_on_start"
 */
public class TeacherListActivity extends SimpleWebActivity {
}
