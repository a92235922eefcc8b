/*
 * Shows the current user's contacts in one swipeable list, fetched from the server and flattened
 * into section header rows followed by contact rows. queryContactList fills mDataList, which
 * ContactAdapter reads directly, and stores every contact in the public cache for chat lookups. A
 * contact can be removed by swiping and tapping the single menu item, or by long-pressing and
 * confirming. Either way removeFriend calls the server, reloads the list and broadcasts
 * "remove_friend". The list also reloads when a role-change broadcast arrives while the fragment
 * is resumed, and whenever reload is called.
 */
package com.selmedex.mrhelper.ui.msg.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selmedex.mrhelper.Manifest;
import com.selmedex.mrhelper.R;
import com.selmedex.mrhelper.common.cache.CacheManager;
import com.selmedex.mrhelper.common.network.RequestCallback;
import com.selmedex.mrhelper.common.network.RequestHelper;
import com.selmedex.mrhelper.common.network.ResponseEntity;
import com.selmedex.mrhelper.common.network.UrlConstants;
import com.selmedex.mrhelper.common.utils.ImageLoadUtil;
import com.selmedex.mrhelper.common.utils.InfoTip;
import com.selmedex.mrhelper.common.utils.LogUtil;
import com.selmedex.mrhelper.common.utils.ParamBuilder;
import com.selmedex.mrhelper.entites.Contacts;
import com.selmedex.mrhelper.entites.user.AddressEmp;
import com.selmedex.mrhelper.ui.common.dialog.ConfirmDialog;
import com.selmedex.mrhelper.ui.common.dialog.LoadingDialog;
import com.selmedex.mrhelper.ui.common.dialog.listener.OnCommitListener;
import com.selmedex.mrhelper.ui.common.widget.swipemenulistview.SwipeMenu;
import com.selmedex.mrhelper.ui.common.widget.swipemenulistview.SwipeMenuCreator;
import com.selmedex.mrhelper.ui.common.widget.swipemenulistview.SwipeMenuItem;
import com.selmedex.mrhelper.ui.common.widget.swipemenulistview.SwipeMenuListView;
import com.selmedex.mrhelper.ui.msg.util.ChatUtil;
import com.selmedex.mrhelper.user.CurrentUserManager;
import com.selmedex.mrhelper.user.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * 联系人界面
 * 
 */

@SuppressWarnings("deprecation")
public class ContactFragment extends Fragment implements SwipeMenuListView.OnMenuItemClickListener {

	/**
	 * Holds the instance most recently created by getInstance; reload refuses to query while it is
	 * null.
	 */
	public static ContactFragment fragment;

	private View rootView;

	private UserRoleReceiver mUserRoleReceiver;

	// 现在没有任何内容
	private LinearLayout mNoContent;

	private SwipeMenuListView mSmlv;
	private List<Contacts> mDataList = new ArrayList<Contacts>();
	/**
	 * Map produced by Contacts.fromJson, read here under the keys "SList" (students or teachers)
	 * and "FList" (friends).
	 */
	private HashMap<String, List<Contacts>> contactMap;

	private ContactAdapter mAdapter;

	private LoadingDialog mLoadingDialog;

	/**
	 * Creates a new instance, stores it in the static field, and attaches the bundle only when it
	 * is non-null.
	 */
	public static ContactFragment getInstance(Bundle b) {
		fragment = new ContactFragment();
		if (b != null)
			fragment.setArguments(b);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_contact, container, false);
		mUserRoleReceiver = new UserRoleReceiver();
		mLoadingDialog = new LoadingDialog(getActivity());
		initView();
		// Without a logged-in user, no request is sent and the list stays empty.
		if (null != CurrentUserManager.getCurrentUser()) {
			queryContactList();
		}
		return rootView;
	}

	/**
	 * 填充列表信息
	 */
	public void reload() {
		if ((null != fragment) && (null != CurrentUserManager.getCurrentUser())) {
			queryContactList();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered on the application context, so onPause must unregister from that same
		// context with this same receiver.
		IntentFilter filter = new IntentFilter();
		filter.addAction(UserInfo.ACTION_USER_ROLE_STUDENT);
		filter.addAction(UserInfo.ACTION_USER_ROLE_TEACHER);
		// Passing LAUNCH_RECEIVER as the broadcast permission means only senders holding that
		// permission reach mUserRoleReceiver.
		getActivity().getApplicationContext().registerReceiver(mUserRoleReceiver, filter, Manifest.permission.LAUNCH_RECEIVER, null);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onPause() {
		super.onPause();

		getActivity().getApplicationContext().unregisterReceiver(mUserRoleReceiver);
	}

	/**
	 * 获取联系人列表
	 */
	private synchronized void queryContactList() {
		RequestHelper.sendAsyncRequest("/rest/business/contact.do?method=list", null, new RequestCallback() {
			@Override
			public void onSuccess(ResponseEntity response) {
				// A response that does not report success leaves the current list and views
				// unchanged.
				if (response.isSuccess()) {
					// 清除数据集合
					mDataList.clear();
					if (contactMap != null)
						contactMap.clear();
					contactMap = Contacts.fromJson(response.getDataObject());
					// Both lists are cached before the rows are built, so chat can resolve names
					// and avatars for every contact returned.
					cacheForIM(contactMap.get("SList"));
					cacheForIM(contactMap.get("FList"));
					// Rows are rebuilt as a header, then the SList contacts, then a "我的朋友" header,
					// then the FList contacts. For example, a teacher with two students and one
					// friend gets [我的学生, s1, s2, 我的朋友, f1], five rows. For a role other than
					// teacher or student, the SList contacts are added with no header.
					if (contactMap.get("SList").size() > 0) {
						if (CurrentUserManager.getCurrentUser().getRoleType().equals("teacher")) {
							mDataList.add(0, new Contacts("", "", "", "我的学生", "", "T"));
						} else if (CurrentUserManager.getCurrentUser().getRoleType().equals("student")) {
							mDataList.add(0, new Contacts("", "", "", "我的老师", "", "T"));
						}
						mDataList.addAll(contactMap.get("SList"));
					}
					if (contactMap.get("FList").size() > 0) {
						mDataList.add(new Contacts("", "", "", "我的朋友", "", "S"));
						mDataList.addAll(contactMap.get("FList"));
					}
					// The empty view shows only when both lists came back empty.
					if ((null == mDataList) || (mDataList.size() < 1)) {
						mNoContent.setVisibility(View.VISIBLE);
					} else {
						mNoContent.setVisibility(View.GONE);
					}
					mAdapter.notifyDataSetChanged();
				}
			}

			@Override
			public void onStart() {
			}

			@Override
			public void onFinish() {
			}

			@Override
			public void onFailure(Exception ex) {
				// A failed request is only logged, so whatever list was on screen remains.
				LogUtil.error(ContactFragment.this.getTag(), ExceptionUtils.getFullStackTrace(ex));
			}
		});
	}

	/**
	 * 即时通讯SDK的名字和头像按 "contact"+uid 从公共缓存读取（chat.IMDataProvider）
	 */
	private static void cacheForIM(List<Contacts> contacts) {
		// Each contact is stored under the key "contact" + id as an AddressEmp holding its id,
		// name and avatar id as the source id.
		for (Contacts c : contacts) {
			AddressEmp emp = new AddressEmp();
			emp.setUserId(c.getId());
			emp.setName(c.getUserName());
			emp.setSourceId(c.getAvatorId());
			CacheManager.getPublicDataCache().putCache("contact" + c.getId(), emp);
		}
	}

	private void initView() {
		mNoContent = (LinearLayout) rootView.findViewById(R.id.nocontent);
		mSmlv = (SwipeMenuListView) rootView.findViewById(R.id.sm_contact);
		mAdapter = new ContactAdapter();

		// step 1. create a MenuCreator
		SwipeMenuCreator creator = new SwipeMenuCreator() {
			@Override
			public void create(SwipeMenu menu) {
				createMenu(menu);
			}

			// 解除好友
			private void createMenu(SwipeMenu menu) {
				// Each row gets exactly one menu item: a grey delete button 80 dip wide with an
				// icon and orange title, so its index is always 0.
				SwipeMenuItem item = new SwipeMenuItem(getActivity());
				item.setBackground(new ColorDrawable(Color.rgb(0xDB, 0xDB, 0xDB)));
				item.setWidth(ImageLoadUtil.dip2px(getActivity(), 80.0F));
				item.setIcon(R.drawable.ic_swipe_del);
				item.setTitle("删除");
				item.setTitleColor(getResources().getColor(R.color.main_home_nav_btn_orange));
				item.setTitleSize(16);
				menu.addMenuItem(item);
			}
		};

		mSmlv.setMenuCreator(creator);
		mSmlv.setAdapter(mAdapter);
		mSmlv.setOnMenuItemClickListener(this);
		/* 点击监听事件，点击跳转到聊天界面 */
		mSmlv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Contacts contact = mAdapter.getItem(position);
				// Only rows tagged "user" open a chat; header rows ignore taps.
				if (contact.getTag().equals("user")) {
					ChatUtil.createChatGroup(getActivity(), contact.getId(), contact.getUserName(),
							contact.getAvatorId());
				}
			}
		});

		mSmlv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				Contacts contact = mAdapter.getItem(position);
				if (contact.getTag().equals("user")) {
					// The name in the prompt comes from mDataList at the same position the adapter
					// reads, so it matches the pressed row.
					ConfirmDialog mConfirmDialog = new ConfirmDialog(getActivity(), "是否将【"
							+ mDataList.get(position).getUserName() + "】从联系人列表中删除？", new OnCommitListener() {

						@Override
						public void commit(boolean confirmed) {
							if (confirmed) {
								removeFriend(position);
							}
						}
					});
					mConfirmDialog.show();
				}
				// The long press is consumed on every row, headers included, so a long press never
				// also fires the item click.
				return true;
			}
		});
	}

	@Override
	public void onMenuItemClick(final int position, SwipeMenu menu, int index) {
		// Index 0 is the delete item; unlike the long press, this path removes the contact without
		// asking for confirmation.
		switch (index) {
		case 0:
			mSmlv.closeMenu(position);
			removeFriend(position);
			break;
		default:
			break;
		}
	}

	private void removeFriend(final int position) {
		// The contact's id is sent to the server as "roleId", and its name is kept for the
		// broadcast after success.
		String roleId = mDataList.get(position).getId();
		final String name = mDataList.get(position).getUserName();
		RequestHelper.sendAsyncRequest("/rest/business/contact.do?method=removeFriend",
				ParamBuilder.buildParam("roleId", roleId).toHashMap(), new RequestCallback() {
					@Override
					public void onSuccess(ResponseEntity response) {
						if (response.isSuccess()) {
							// On success the list is fetched again rather than edited locally,
							// then a tip is shown and "remove_friend" is broadcast with the
							// removed name under "name".
							queryContactList();
							InfoTip.show(getActivity(), "删除成功");
							Intent intent = new Intent();
							intent.putExtra("name", name);
							intent.setAction("remove_friend");
							getActivity().sendBroadcast(intent);
						} else {
							InfoTip.show(getActivity(), response.getErrorMessage());
						}
					}

					@Override
					public void onStart() {
						// The loading dialog is shown when the request starts and dismissed in
						// onFinish.
						mLoadingDialog.show();
					}

					@Override
					public void onFinish() {
						mLoadingDialog.dismiss();
					}

					@Override
					public void onFailure(Exception ex) {
						// On failure only a generic server-error tip is shown, and the list is not
						// reloaded.
						InfoTip.show(getActivity(), "服务器异常");
					}
				});
	}

	/*****************************************************************************
	 * ContactAdapter类
	 ******************************************************************************/
	class ContactAdapter extends BaseAdapter {
		/**
		 * Reads mDataList directly, so it reflects whatever queryContactList last built once
		 * notifyDataSetChanged is called.
		 */
		@Override
		public int getCount() {
			return mDataList.size();
		}

		@Override
		public Contacts getItem(int position) {
			return mDataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id is simply the position.
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled views are reused as they are, which is why every branch below sets the
			// visibility of all three sections.
			if (convertView == null) {
				convertView = View.inflate(getActivity(), R.layout.contact_categroy_item, null);
			}

			// 填充数据
			Contacts item = mDataList.get(position);

			String tag = item.getTag();
			if (tag.equals("user")) {
				// A contact at position 0 shows the compact layout with only a name. This happens
				// only when no header precedes the first contact, for example SList contacts for a
				// role that is neither teacher nor student.
				if (position == 0) {
					ViewHolder.get(convertView, R.id.title).setVisibility(View.GONE);
					ViewHolder.get(convertView, R.id.layoutOnline).setVisibility(View.VISIBLE);
					ViewHolder.get(convertView, R.id.layoutPerson).setVisibility(View.GONE);

					// 名字
					TextView usernameTV1 = (TextView) ViewHolder.get(convertView, R.id.username1);
					usernameTV1.setText(item.getUserName());
				} else {
					ViewHolder.get(convertView, R.id.title).setVisibility(View.GONE);
					ViewHolder.get(convertView, R.id.layoutOnline).setVisibility(View.GONE);
					ViewHolder.get(convertView, R.id.layoutPerson).setVisibility(View.VISIBLE);

					TextView usernameTV2 = (TextView) ViewHolder.get(convertView, R.id.username2);
					usernameTV2.setText(item.getUserName());
					Drawable drawable = getResources().getDrawable(
							item.getSex().equals("F") ? R.drawable.ic_famale : R.drawable.ic_male);
					usernameTV2.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
					usernameTV2.setCompoundDrawablePadding(4);

					// 显示头像
					ImageView avatorIV = (ImageView) ViewHolder.get(convertView, R.id.iv_avator);
					// The avatar is loaded as a circular thumbnail from the URL built from the
					// avatar id.
					ImageLoadUtil.displayCircleImage(UrlConstants.getImageThumbUrl(item.getAvatorId()), avatorIV);
				}
			} else {
				// Any row not tagged "user" is drawn as a section title, with its text taken from
				// getUserName.
				ViewHolder.get(convertView, R.id.title).setVisibility(View.VISIBLE);
				ViewHolder.get(convertView, R.id.layoutOnline).setVisibility(View.GONE);
				ViewHolder.get(convertView, R.id.layoutPerson).setVisibility(View.GONE);
				TextView titleTV = (TextView) ViewHolder.get(convertView, R.id.title);
				titleTV.setText(item.getUserName());
			}
			return convertView;
		}
	}

	class UserRoleReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the two role actions trigger a reload, and only while a user is logged in.
			if ((intent.getAction().equals(UserInfo.ACTION_USER_ROLE_STUDENT) || intent.getAction().equals(
					UserInfo.ACTION_USER_ROLE_TEACHER)) && (null != CurrentUserManager.getCurrentUser())) {
				queryContactList();
			}
		}
	}
}
