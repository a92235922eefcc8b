package com.selmedex.mrhelper.ui.common.widget.tourguide;

/**
 * 指南中目标控件中心的圆点
 */
public class Pointer {
}
