/*
 * Shows a messages tab with two pages, conversations and contacts, in a pager, plus two title
 * buttons that switch between them and swap their colours. onCreateView inflates the layout.
 * onActivityCreated then builds the title buttons and the pager from that view. After that,
 * onClick moves the pager and restyles the buttons, and onResume reloads the contact page. The
 * page list is shared with the inner adapter, which writes reused pages back into it.
 */
package com.selmedex.mrhelper.ui.main.fragment_stu;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selmedex.mrhelper.R;
import com.selmedex.mrhelper.ui.common.widget.MyViewPager;
import com.selmedex.mrhelper.ui.msg.fragment.ContactFragment;
import com.selmedex.mrhelper.ui.msg.fragment.ConversationFragment;

import java.util.ArrayList;

public class MsgFragment extends Fragment implements View.OnClickListener {

	private View rootView;

	/**
	 * Static reference to the instance most recently built by getInstance; each call replaces it.
	 */
	public static MsgFragment fragment;

	private LinearLayout titleLayout;
	private TextView msg;
	private TextView contact;
	private MyViewPager mPager;
	private ArrayList<Fragment> fragmentsList;
	private int currentIndex = 0; // 0表示消息，1表示通讯录

	/**
	 * Arguments are attached only when non-null, so a null bundle leaves the fragment with no
	 * arguments.
	 */
	public static MsgFragment getInstance(Bundle args) {
		fragment = new MsgFragment();
		if (args != null) {
			fragment.setArguments(args);
		}
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the container adds the returned view itself.
		rootView = inflater.inflate(R.layout.fragment_msg_container, container,
				false);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Both setup steps need rootView from onCreateView; onClick and onResume rely on mPager
		// and fragmentsList being set here.
		initTitleView(rootView);
		initViewPager(rootView);
	}

	private void initTitleView(View view) {
		titleLayout = (LinearLayout) view.findViewById(R.id.ll_title_layout);
		msg = (TextView) view.findViewById(R.id.btn_msg);

		// The message button starts styled as selected, matching page 0 in initViewPager and the
		// initial currentIndex.
		msg.setTextColor(getResources().getColor(R.color.white));
		msg.setBackground(getActivity().getResources().getDrawable(
				R.drawable.msg_title_left_bg_orange));
		msg.setOnClickListener(this);

		contact = (TextView) view.findViewById(R.id.btn_contact);
		contact.setTextColor(getResources().getColor(
				R.color.main_home_txt_gray));
		contact.setBackground(getActivity().getResources().getDrawable(
				R.drawable.msg_title_right_bg_white));
		contact.setOnClickListener(this);
	}

	private void initViewPager(View view) {

		fragmentsList = new ArrayList<Fragment>();
		// List order fixes the page indexes: 0 is conversations, 1 is contacts; onClick and the
		// cast in onResume depend on it.
		fragmentsList.add(ConversationFragment.getInstance(null));
		fragmentsList.add(ContactFragment.getInstance(null));

		mPager = (MyViewPager) view.findViewById(R.id.vPager_msg);
		// Within this file, page changes come only from setCurrentItem in onClick.
		mPager.setScrollble(false);
		// The adapter uses the FragmentManager that holds this fragment, not a child manager.
		mPager.setAdapter(new MyFragmentPagerAdapter(getFragmentManager(),
				fragmentsList));
		mPager.setCurrentItem(0);
	}

	/**
	 * Serves pages from the outer fragment's list and writes reused pages back into that same
	 * list.
	 */
	class MyFragmentPagerAdapter extends FragmentPagerAdapter {

		private ArrayList<Fragment> list;

		public MyFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		public MyFragmentPagerAdapter(FragmentManager fm,
				ArrayList<Fragment> list) {
			super(fm);
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Fragment getItem(int arg0) {

			return list.get(arg0);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The manager reuses a page that it still holds from an earlier view of this tab; the
			// list takes that page in place of the new one, so onResume reloads the page shown.
			Fragment page = (Fragment) super.instantiateItem(container, position);
			list.set(position, page);
			return page;
		}

		@Override
		public int getItemPosition(Object object) {
			// Defers to the base class, which keeps every page at its position by default, so a
			// data change does not rebuild pages.
			return super.getItemPosition(object);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Contacts reload every time this tab resumes once their page exists, even while the
		// conversation page is showing.
		if (fragmentsList.get(1).getView() != null) {
			((ContactFragment) fragmentsList.get(1)).reload();
		}
	}

	/**
	 * Styles by child index, so the title layout's first two children must be the message and
	 * contact TextViews in that order. For example, curent 1 makes the left button gray on white
	 * and the right one white on orange. Any value other than 0 or 1 changes nothing.
	 */
	private void changTextColor(LinearLayout parent, int curent) {
		if (curent == 0) {
			((TextView) parent.getChildAt(0)).setTextColor(getResources()
					.getColor(R.color.white));
			((TextView) parent.getChildAt(0)).setBackground(getResources()
					.getDrawable(R.drawable.msg_title_left_bg_orange));
			((TextView) parent.getChildAt(1)).setTextColor(getResources()
					.getColor(R.color.main_home_txt_gray));
			((TextView) parent.getChildAt(1)).setBackground(getResources()
					.getDrawable(R.drawable.msg_title_right_bg_white));
		} else if (curent == 1) {
			((TextView) parent.getChildAt(0)).setTextColor(getResources()
					.getColor(R.color.main_home_txt_gray));
			((TextView) parent.getChildAt(0)).setBackground(getResources()
					.getDrawable(R.drawable.msg_title_left_bg_white));
			((TextView) parent.getChildAt(1)).setTextColor(getResources()
					.getColor(R.color.white));
			((TextView) parent.getChildAt(1)).setBackground(getResources()
					.getDrawable(R.drawable.msg_title_right_bg_orange));
		}

	}

	@Override
	public void onClick(View v) {
		// An unknown id leaves currentIndex as it was, and the styles for that index are simply
		// applied again.
		switch (v.getId()) {
		case R.id.btn_msg:
			currentIndex = 0;
			mPager.setCurrentItem(0);
			break;
		case R.id.btn_contact:
			currentIndex = 1;
			mPager.setCurrentItem(1);
			break;
		default:
			break;
		}
		changTextColor(titleLayout, currentIndex);
	}

}
