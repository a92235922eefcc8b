package com.selmedex.mrhelper.ui.common.dialog.listener;

/**
 * 确认对话框的回答：确定为 true，取消为 false
 */
public interface OnCommitListener {

	public void commit(boolean whetherToCommit);
}
