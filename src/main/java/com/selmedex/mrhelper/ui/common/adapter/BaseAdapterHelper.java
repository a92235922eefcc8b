package com.selmedex.mrhelper.ui.common.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row of a QuickAdapter: its root view, the child views already looked up and the position it
 * is bound to.
 */
public class BaseAdapterHelper {
	private final SparseArray<View> views = new SparseArray<View>();
	private final View convertView;
	private int position;

	private BaseAdapterHelper(View convertView) {
		this.convertView = convertView;
		convertView.setTag(this);
	}

	static BaseAdapterHelper get(Context context, View convertView, ViewGroup parent, int layoutId, int position) {
		BaseAdapterHelper helper = convertView == null
				? new BaseAdapterHelper(LayoutInflater.from(context).inflate(layoutId, parent, false))
				: (BaseAdapterHelper) convertView.getTag();
		helper.position = position;
		return helper;
	}

	public View getView() {
		return convertView;
	}

	@SuppressWarnings("unchecked")
	public <T extends View> T getView(int viewId) {
		View view = views.get(viewId);
		if (view == null) {
			view = convertView.findViewById(viewId);
			views.put(viewId, view);
		}
		return (T) view;
	}

	public int getPosition() {
		return position;
	}

	public BaseAdapterHelper setText(int viewId, String text) {
		((TextView) getView(viewId)).setText(text);
		return this;
	}

	public BaseAdapterHelper setVisible(int viewId, boolean visible) {
		getView(viewId).setVisibility(visible ? View.VISIBLE : View.GONE);
		return this;
	}

	public BaseAdapterHelper setOnClickListener(int viewId, View.OnClickListener listener) {
		getView(viewId).setOnClickListener(listener);
		return this;
	}

	public BaseAdapterHelper setOnLongClickListener(int viewId, View.OnLongClickListener listener) {
		getView(viewId).setOnLongClickListener(listener);
		return this;
	}
}
