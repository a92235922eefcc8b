package com.selmedex.mrhelper.ui.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selmedex.mrhelper.R;

import java.util.List;

/**
 * 选项对话框: a title and a list of options; a tap reports the option and closes the dialog.
 */
public class OptionsDialog2 extends Dialog {
	private String mTitle;
	private String[] mOptions;
	private List<NameValuePair> mPairs;
	private OnSelectedListener mListener;
	private OnSelectWithValueListener mValueListener;

	public OptionsDialog2(Context context, String title, String[] options, OnSelectedListener listener) {
		super(context, R.style.CommonDialog);
		mTitle = title;
		mOptions = options;
		mListener = listener;
	}

	/** The anchor view is not used: the dialog shows centred like the other form. */
	public OptionsDialog2(Context context, View anchor, String title, List<NameValuePair> options,
			OnSelectWithValueListener listener) {
		super(context, R.style.CommonDialog);
		mTitle = title;
		mPairs = options;
		mOptions = new String[options.size()];
		for (int i = 0; i < mOptions.length; i++) {
			mOptions[i] = options.get(i).name;
		}
		mValueListener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pub_options_dialog);
		setCanceledOnTouchOutside(true);
		((TextView) findViewById(R.id.title)).setText(mTitle);
		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(new ArrayAdapter<String>(getContext(), R.layout.pub_options_dialog_item, mOptions));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dismiss();
				if (mListener != null) {
					mListener.onSeleted(position, mOptions[position]);
				} else {
					mValueListener.onSeleted(mOptions[position], mPairs.get(position).value);
				}
			}
		});
	}

	public interface OnSelectedListener {
		void onSeleted(int position, String option);
	}

	public interface OnSelectWithValueListener {
		void onSeleted(String optionName, String valueCode);
	}

	public static class NameValuePair {
		public String name;
		public String value;

		public NameValuePair(String name, String value) {
			this.name = name;
			this.value = value;
		}
	}
}
