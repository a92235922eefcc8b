/*
 * Teacher settings screen: each row's click is dispatched in onClick to a local web page, an
 * update check, feedback chat through the host MainActivity, an about screen, or logout after
 * confirmation. Logout runs an async request and shows a loading dialog from its start to its
 * finish. On a successful reply it clears the current user, chat login, push alias and database
 * instance. It then switches the host to the student role and broadcasts "logout".
 */
package com.selmedex.mrhelper.ui.main.fragment_teacher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.rennoren.im.IMSDK;
import com.selmedex.mrhelper.R;
import com.selmedex.mrhelper.common.network.RequestCallback;
import com.selmedex.mrhelper.common.network.RequestHelper;
import com.selmedex.mrhelper.common.network.ResponseEntity;
import com.selmedex.mrhelper.common.utils.LogUtil;
import com.selmedex.mrhelper.common.utils.MD5;
import com.selmedex.mrhelper.db.DBHelper;
import com.selmedex.mrhelper.ui.common.dialog.ConfirmDialog;
import com.selmedex.mrhelper.ui.common.dialog.LoadingDialog;
import com.selmedex.mrhelper.ui.common.dialog.listener.OnCommitListener;
import com.selmedex.mrhelper.ui.common.update.UpdateHelper;
import com.selmedex.mrhelper.ui.main.MainActivity;
import com.selmedex.mrhelper.ui.start.FlashActivity;
import com.selmedex.mrhelper.ui.web.SimpleWebActivity;
import com.selmedex.mrhelper.user.CurrentUserManager;
import com.selmedex.mrhelper.user.Role;

import cordova.UrlDictMapping;

import java.util.Set;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * @describe 设置界面
 */
public class SettingFragment extends Fragment implements View.OnClickListener {

	/**
	 * Static reference replaced on every getInstance call.
	 */
	public static SettingFragment fragment;
	private MainActivity mAct;
	private View mRootView;
	private LoadingDialog mLoadingDialog;

	/**
	 * The activity passed here is used for the dialogs, for feedback chat and for the role switch
	 * on logout; onAttach sets it again, also for a fragment recreated through the no-arg constructor.
	 */
	public SettingFragment(MainActivity act) {
		this.mAct = act;
	}

	public SettingFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast requires the host to be a MainActivity; any other activity throws
		// ClassCastException here.
		mAct = (MainActivity) activity;
	}

	public static SettingFragment getInstance(MainActivity act, Bundle args) {
		fragment = new SettingFragment(act);
		if (args != null) {
			fragment.setArguments(args);
		}
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// No parent is passed, so the XML root's layout parameters are not resolved against the
		// container.
		mRootView = inflater.inflate(R.layout.main_fragment_t_setting, null);
		// Built once per view with the host activity; doLogout's onStart and onFinish show and
		// dismiss it.
		mLoadingDialog = new LoadingDialog(mAct);
		return mRootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Listeners are wired only after the view exists; every row routes to onClick.
		initView();
	}

	private void initView() {

		mRootView.findViewById(R.id.rl_change_mobile).setOnClickListener(this);

		mRootView.findViewById(R.id.rl_password).setOnClickListener(this);

		mRootView.findViewById(R.id.rl_feedback).setOnClickListener(this);

		mRootView.findViewById(R.id.rl_guide).setOnClickListener(this);

		mRootView.findViewById(R.id.rl_check_update)
				.setOnClickListener(this);

		mRootView.findViewById(R.id.aboutus)
				.setOnClickListener(this);

		mRootView.findViewById(R.id.logout)
				.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		// 修改手机号
		case R.id.rl_change_mobile:
			// Appends the current user's mobile number as a "tel" query parameter to the local
			// page URL.
			startWebActivity("changeMyPhone", "?tel="
					+ CurrentUserManager.getCurrentUser().getMobile(), -1);
			break;
		// 修改密码
		case R.id.rl_password:
			startWebActivity("password", "", -1);
			break;
		case R.id.rl_guide:
			startWebActivity("newCourseTeacher", "", -1);
			break;
		// 检查更新
		case R.id.rl_check_update:
			UpdateHelper.forceCheckUpdate(getActivity());
			break;
		// 登出
		case R.id.logout:
			// doLogout runs only when the dialog reports true; cancelling does nothing.
			new ConfirmDialog(mAct, "您确定退出当前账号吗？",
					new OnCommitListener() {
						@Override
						public void commit(boolean bool) {
							if (bool) {
								doLogout();
							}
						}
					}).show();
			break;
		// 反馈
		case R.id.rl_feedback:
			mAct.startChat();
			break;

		case R.id.aboutus:
			// Opens FlashActivity with the boolean extra "view" set to true.
			Intent intent = new Intent(getActivity(), FlashActivity.class);
			intent.putExtra("view", true);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	/**
	 * Builds the URL as the local page for name followed by param; for example "password" with ""
	 * gives that page's URL alone. A requestCode of -1 starts the activity without expecting a
	 * result, and any other value asks for one. Every caller here passes -1.
	 */
	private void startWebActivity(String name, String param, int requestCode) {
		Intent artIntent = new Intent(getActivity(), SimpleWebActivity.class);
		artIntent.putExtra("url", UrlDictMapping.getLocalHtml(name) + param);
		artIntent.putExtra("show_loading_on_start", true);
		if (requestCode == -1) {
			startActivity(artIntent);
		} else {
			startActivityForResult(artIntent, requestCode);
		}
	}

	private void doLogout() {
		// Sent with no parameters; the callback methods drive the dialog and the teardown.
		RequestHelper.sendAsyncRequest("/rest/auth.do?method=logout", null,
				new RequestCallback() {
			@Override
			public void onSuccess(ResponseEntity response) {
				// Only a reply that reports success starts the teardown; otherwise the user stays
				// signed in and nothing is logged.
				if (response.isSuccess()) {
					CurrentUserManager.clearCurrentUser();

					IMSDK.userLogout();// 登出聊天系统

					// Replaces the push alias; the callback only logs the result code, alias and
					// tags it receives.
					JPushInterface.setAlias(mAct, MD5.encrypt(""),
							new TagAliasCallback() {
								@Override
								public void gotResult(int arg0, String arg1,
										Set<String> arg2) {
									LogUtil.debug(
											"MainActivity",
											"arg0:【" + arg0 + "】\narg1:【" + arg1
													+ "】\narg2【" + arg2 + "】");
								}
							});
					// The database instance is closed only after user, chat and push state are
					// cleared, and before the role switch and broadcast.
					DBHelper.closeDbInstance();
					mAct.change(Role.STUDENT);
					Intent intent = new Intent("logout");
					// Sends the "logout" action to any receiver registered for it.
					getActivity().sendBroadcast(intent);

				}
			}

			@Override
			public void onStart() {
				mLoadingDialog.show();
			}

			@Override
			public void onFinish() {
				mLoadingDialog.dismiss();
			}

			@Override
			public void onFailure(Exception ex) {
				// Failures are only logged under the host class's simple name, with the full stack
				// trace; the user sees no message.
				LogUtil.error(mAct.getClass().getSimpleName(),
						ExceptionUtils.getFullStackTrace(ex));
			}
		});
	}
}
