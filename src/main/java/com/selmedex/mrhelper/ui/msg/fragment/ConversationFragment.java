/*
 * Shows the user's chat conversations from the IM SDK in a list where a row can be swiped to
 * delete it. onResume builds the views, registers a broadcast receiver and calls
 * IMSDK.queryConversationList. The SDK answers through onConversationListLoaded, which refills the
 * adapter and shows or hides the empty-state layout. mWgList is shared by the adapter, the
 * swipe-delete handler and the receiver's removal by name, and each deletion reloads the list from
 * the SDK. The receiver is registered in onResume and unregistered in onPause, so broadcasts are
 * handled only while the fragment is resumed.
 */
package com.selmedex.mrhelper.ui.msg.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.rennoren.im.IConversationListener;
import com.rennoren.im.IMSDK;
import com.rennoren.im.entities.chat.MessageEntity;
import com.rennoren.im.entities.chat.WorkgroupEntity;
import com.rennoren.im.ui.AbsConversationFragment;
import com.selmedex.mrhelper.Manifest;
import com.selmedex.mrhelper.R;
import com.selmedex.mrhelper.common.network.UrlConstants;
import com.selmedex.mrhelper.common.utils.ImageLoadUtil;
import com.selmedex.mrhelper.ui.common.adapter.BaseAdapterHelper;
import com.selmedex.mrhelper.ui.common.adapter.QuickAdapter;
import com.selmedex.mrhelper.ui.common.widget.swipemenulistview.SwipeMenu;
import com.selmedex.mrhelper.ui.common.widget.swipemenulistview.SwipeMenuCreator;
import com.selmedex.mrhelper.ui.common.widget.swipemenulistview.SwipeMenuItem;
import com.selmedex.mrhelper.ui.common.widget.swipemenulistview.SwipeMenuListView;
import com.selmedex.mrhelper.user.CurrentUserManager;
import com.selmedex.mrhelper.user.UserInfo;

import java.util.List;

public class ConversationFragment extends AbsConversationFragment implements
		SwipeMenuListView.OnMenuItemClickListener,IConversationListener {
	private LinearLayout mNoContent;
	private SwipeMenuListView mSmlv;
	private ConversationAdapter mAdapter;
	private UserRoleReceiver mUserRoleReceiver;
	private List<WorkgroupEntity> mWgList;
	private View rootView;
	/**
	 * Set by getInstance to the most recently created instance.
	 */
	public static ConversationFragment fragment;
	
	
	/**
	 * Creates the fragment and stores it in the static field; arguments are attached only when
	 * they are non-null.
	 */
	public static ConversationFragment getInstance(Bundle args){
        fragment = new ConversationFragment();
        if (args != null){
            fragment.setArguments(args);
        }
        return fragment;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_conversation, container,
				false);

		// The receiver is only created here; onResume registers it, so onCreateView must run
		// first.
		mUserRoleReceiver = new UserRoleReceiver();
		
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// initView runs on every resume, so the adapter and swipe menu are rebuilt each time over
		// whatever mWgList holds at that moment.
		initView();
		IntentFilter filter = new IntentFilter();
		filter.addAction(UserInfo.ACTION_USER_ROLE_STUDENT);
		filter.addAction(UserInfo.ACTION_USER_ROLE_TEACHER);
		filter.addAction("remove_friend");
		// Registered on the application context with a required permission, so only senders
		// holding that permission can deliver these actions.
		getActivity().getApplicationContext().registerReceiver(mUserRoleReceiver, filter, Manifest.permission.LAUNCH_RECEIVER, null);
		
		loadData();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onPause() {
		super.onPause();
		// This balances the registration in onResume; without it each resume would register the
		// same receiver again.
		getActivity().getApplicationContext().unregisterReceiver(mUserRoleReceiver);
	}

	private void loadData() {
		// The result arrives asynchronously in onConversationListLoaded, because this fragment is
		// passed as the listener.
		IMSDK.queryConversationList(this);
	}
	
	private void initView() {
		// 初始化视图
		mNoContent = (LinearLayout) rootView.findViewById(R.id.nocontent);
		mSmlv = (SwipeMenuListView) rootView.findViewById(R.id.sm_conversation);

		SwipeMenuCreator creator = new SwipeMenuCreator() {
			@Override
			public void create(SwipeMenu menu) {
				// Only rows of view type 0 get a menu; rows of other types swipe with no actions.
				switch (menu.getViewType()) {
				case 0:
					createMenu(menu);
					break;

				default:
					break;
				}
			}

			private void createMenu(SwipeMenu menu) {
				SwipeMenuItem deleteItem = new SwipeMenuItem(getActivity());
				// set item background
				deleteItem.setBackground(new ColorDrawable(Color.rgb(0xdb,
						0xdb, 0xdb)));
				// set item width
				deleteItem.setWidth(ImageLoadUtil.dip2px(getActivity(), 80));
				// set a icon
				deleteItem.setIcon(R.drawable.ic_swipe_del);
				deleteItem.setTitle("删除");
				deleteItem.setTitleColor(getResources().getColor(
						R.color.main_home_nav_btn_orange));
				deleteItem.setTitleSize(16);
				menu.addMenuItem(deleteItem);
			}
		};

		// On the first resume mWgList is still null, because no list has arrived from the SDK yet.
		mAdapter = new ConversationAdapter(getActivity(),
				R.layout.conversation_item, mWgList);

		mSmlv.setAdapter(mAdapter);
		mSmlv.setMenuCreator(creator);
		mSmlv.setOnMenuItemClickListener(this);
		mSmlv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				WorkgroupEntity item = mAdapter.getItem(position);
				IMSDK.openChatActivity(getActivity(), item.getId(),
						item.getSubject(), item.getAvatorId());
			}
		});

	}
	@Override
	public void onMenuItemClick(int position, SwipeMenu menu, int index) {
		// Index 0 is the delete item, the only item createMenu adds.
		switch (index) {
		case 0:
			mSmlv.closeMenu(position);
			// The SDK deletes the conversation first, then the row is dropped from the list and
			// the adapter so it disappears at once; loadData then replaces the list with the SDK's
			// copy.
			IMSDK.deleteConversation(mWgList.get(position).getId());
			mWgList.remove(position);
			mAdapter.refreshData(mWgList);
			loadData();
			break;
		}
	}
	
	@Override
	protected IConversationListener getConversationListener() {
		return this;
	}
	
	@Override
	public void onConversationListLoaded(List<WorkgroupEntity> list) {
		if(mWgList!=null){
			mWgList.clear();
		}
		mWgList = list;
		mAdapter.clear();

		// A non-empty list fills the adapter and hides the empty-state layout; a null or empty
		// list leaves the adapter cleared and shows it.
		if (mWgList != null && mWgList.size() >= 1) {
			mAdapter.addAll(mWgList);
			mAdapter.notifyDataSetChanged();
			mNoContent.setVisibility(View.GONE);
		} else if (mWgList != null && mWgList.size() >= 1) {
			mNoContent.setVisibility(View.GONE);
		} else {
			mNoContent.setVisibility(View.VISIBLE);
		}
	}
	
	
	class ConversationAdapter extends QuickAdapter<WorkgroupEntity> {

		public ConversationAdapter(Context context, int layoutResId,
				List<WorkgroupEntity> data) {
			super(context, layoutResId, data);
		}

		@Override
		protected void convert(BaseAdapterHelper helper,
				WorkgroupEntity item) {
			// The newest message is queried each time a row is bound, so the preview follows the
			// SDK's current state.
			MessageEntity msg = IMSDK.queryLatestMsgByConversationId(item.getId());

			if (item.getAvatorId() != null) {
				ImageLoadUtil.displayCircleImage(UrlConstants.getImageThumbUrl(item.getAvatorId()),
						(ImageView) helper.getView(R.id.iv_avatar));
			}
			helper.setText(R.id.name, item.getSubject());
			// 设置讨论组的提示信息
			if (item.getUnreadMsgCount() > 0) {
				helper.setVisible(R.id.txtUnreadCount, true);
				helper.setText(R.id.txtUnreadCount, item.getUnreadMsgCount()+"");
			} else {
				helper.setVisible(R.id.txtUnreadCount, false);
			}

			// The preview is cleared first, so a row with no latest message or with an unhandled
			// content type shows no old text from a recycled view.
			helper.setText(R.id.txtRecentMsg, "");
			if (msg != null) {
				helper.setText(R.id.txtRecentMsgTime, msg.getDisplayTime());
				// 获取内容和类型
				if (msg.getContentType().equals("gps")) {
					helper.setText(R.id.txtRecentMsg, "［位置］");
				} else if (msg.getContentType().equals("audio")) {
					helper.setText(R.id.txtRecentMsg, "［语音］");
				} else if (msg.getContentType().equals("image")) {
					helper.setText(R.id.txtRecentMsg, "［图片］");
				} else if (msg.getContentType().equals("gps")) {
					helper.setText(R.id.txtRecentMsg, "［位置］");
				} else if (msg.getContentType().equals("text")) {
					helper.setText(R.id.txtRecentMsg,
							msg.getContent().length() > 10 ? msg.getContent()
									.substring(0, 10) + "..." : msg
									.getContent());
				} else if (msg.getContentType().equals("system")) {
					helper.setText(R.id.txtRecentMsg, "");
				}
			}
		}
	}
	
	/**
	 * Deletes in the SDK every conversation whose subject equals the given name, calling loadData
	 * after each match.
	 */
	private void remove(String name){
		for(int i=0;i<mWgList.size();i++){
			if(mWgList.get(i).getSubject().equals(name)){
				IMSDK.deleteConversation(mWgList.get(i).getId());
				loadData();
			}
		}
	}
	
	class UserRoleReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A role-change broadcast reloads the list only when a user is signed in;
			// "remove_friend" deletes conversations by the "name" extra.
			if(intent.getAction().equals(UserInfo.ACTION_USER_ROLE_STUDENT) || 
					intent.getAction().equals(UserInfo.ACTION_USER_ROLE_TEACHER)){
				if(CurrentUserManager.getCurrentUser() != null){
					loadData();
				}
			}else if(intent.getAction().equals("remove_friend")){
				remove(intent.getStringExtra("name"));
			}
		}
	}
}
