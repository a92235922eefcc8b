/*
 * Callback that IMSDK.queryConversationList calls directly with the per-workgroup list read from
 * MessageDB.
 */
package com.rennoren.im;

import com.rennoren.im.entities.chat.WorkgroupEntity;

import java.util.List;

public interface IConversationListener {

    public void onConversationListLoaded(List<WorkgroupEntity> conversationList);
}
