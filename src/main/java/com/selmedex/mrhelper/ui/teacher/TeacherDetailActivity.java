package com.selmedex.mrhelper.ui.teacher;

import com.selmedex.mrhelper.ui.web.SimpleWebActivity;

/**
 * 老师详情页（web），extras "url"、"show_loading_on_start"；老师本人的主页另带 "is_teacher_self"
 */
public class TeacherDetailActivity extends SimpleWebActivity {
}
