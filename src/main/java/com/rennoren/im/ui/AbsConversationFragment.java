package com.rennoren.im.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;

import com.rennoren.im.ChatMessageConstants;
import com.rennoren.im.IConversationListener;
import com.rennoren.im.IMSDK;
import com.rennoren.im.WorkgroupConstants;

/**
 * 会话列表：收到SDK的会话变化广播时，重新查询会话列表交给getConversationListener()
 */
public abstract class AbsConversationFragment extends Fragment {

	private BroadcastReceiver mConversationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			IMSDK.queryConversationList(getConversationListener());
		}
	};

	protected abstract IConversationListener getConversationListener();

	@Override
	public void onStart() {
		super.onStart();
		IntentFilter filter = new IntentFilter(ChatMessageConstants.ACTION_RECENT_INFO_CHANGED);
		filter.addAction(WorkgroupConstants.ACTION_MESSAGES_RECEIVED);
		getActivity().registerReceiver(mConversationReceiver, filter);
	}

	@Override
	public void onStop() {
		super.onStop();
		getActivity().unregisterReceiver(mConversationReceiver);
	}
}
