/*
 * Serves as the student's profile tab: it shows the cached user's avatar and name, then fetches
 * credit, period and collection counts from the server. Clicks on the rows open local HTML pages
 * in SimpleWebActivity, switch roles or start chat through the host MainActivity, check for
 * updates, or log out after confirmation. The profile page opens with request code 1001, and its
 * result triggers a refetch that updates and re-stores the cached UserInfo. Each request shows
 * mLoadingDialog in onStart and dismisses it in onFinish. A receiver registered on the application
 * context in onViewCreated repeats the load when the student role broadcast arrives, and onDetach
 * unregisters it.
 */
package com.selmedex.mrhelper.ui.main.fragment_stu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.rennoren.im.IMSDK;
import com.selmedex.mrhelper.R;
import com.selmedex.mrhelper.common.network.RequestCallback;
import com.selmedex.mrhelper.common.network.RequestHelper;
import com.selmedex.mrhelper.common.network.ResponseEntity;
import com.selmedex.mrhelper.common.network.UrlConstants;
import com.selmedex.mrhelper.common.utils.ImageLoadUtil;
import com.selmedex.mrhelper.common.utils.InfoTip;
import com.selmedex.mrhelper.common.utils.LogUtil;
import com.selmedex.mrhelper.common.utils.MD5;
import com.selmedex.mrhelper.db.DBHelper;
import com.selmedex.mrhelper.ui.common.dialog.ConfirmDialog;
import com.selmedex.mrhelper.ui.common.dialog.LoadingDialog;
import com.selmedex.mrhelper.ui.common.dialog.listener.OnCommitListener;
import com.selmedex.mrhelper.ui.common.update.UpdateHelper;
import com.selmedex.mrhelper.ui.common.widget.CircleImageView;
import com.selmedex.mrhelper.ui.main.MainActivity;
import com.selmedex.mrhelper.ui.start.FlashActivity;
import com.selmedex.mrhelper.ui.web.SimpleWebActivity;
import com.selmedex.mrhelper.user.CurrentUserManager;
import com.selmedex.mrhelper.user.Role;
import com.selmedex.mrhelper.user.UserInfo;

import cordova.UrlDictMapping;

import java.util.Set;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.json.JSONObject;

/**
 * Suppresses the lint warning for inflating the layout with a null parent in onCreateView.
 */
@SuppressLint("InflateParams")
public class MeFragment extends Fragment implements View.OnClickListener {
	
	public static final String TAG = MeFragment.class.getName();
	private View mRootView;
	public static MeFragment fragment;

	/** 学生信息 */
	private UserInfo userInfo;
	
	/** 学分 */
	private TextView mCredit;
	/** 课时 */
	private TextView mPeriodCount;
	/** 收藏 */
	private TextView mCategoryCount;
	
	/**
	 * Shared by all three requests; each shows it in onStart and dismisses it in onFinish.
	 */
	private LoadingDialog mLoadingDialog;
	/** 用户头像 */
	private CircleImageView mAvator;
	/** 用户姓名 */
	private TextView mUserName;
	/** 切换至老师版 */
	private Button btn_change;
	/** 检查更新*/
	private RelativeLayout mRlUpdate;
	/** 用户角色对应变化的广播 */
	public UserRoleReceiver mUserRoleReceiver;
	
	/**
	 * The host activity, used for dialogs, tips, role changes and chat; it is set either by the
	 * constructor or by onAttach.
	 */
	private MainActivity mAct;
	
    /**
     * Keeps the activity and the instance in the static field. A fragment that the system recreates
     * through the no-arg constructor gets mAct in onAttach.
     */
    public static MeFragment getInstance(MainActivity act,Bundle args){
    	fragment = new MeFragment(act);
		if (args != null) {
			fragment.setArguments(args);
		}
		return fragment;
	}
    /**
     * The system needs a public no-argument constructor to recreate the fragment after a
     * configuration change or process restart.
     */
    public MeFragment(){}
    public MeFragment(MainActivity act){
    	this.mAct = act;
    }
    
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast requires the host to be a MainActivity; any other activity throws
		// ClassCastException here.
		mAct = (MainActivity) activity;
	}

	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With a null parent, the layout params on the layout's root element are not applied.
		mRootView = inflater.inflate(R.layout.main_fragment_me, null);
		// Created before onViewCreated starts postData, whose onStart callback shows this dialog.
		mLoadingDialog = new LoadingDialog(mAct);
		return mRootView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	    initView();
	    displayData();
	    mUserRoleReceiver = new UserRoleReceiver();
	    // Each onViewCreated registers a new receiver on the application context, which outlives
	    // the activity, so onDetach must unregister it on that same context.
	    getActivity().getApplicationContext().registerReceiver(mUserRoleReceiver, new IntentFilter(UserInfo.ACTION_USER_ROLE_STUDENT));
	}
    
	private void initView(){
	    mRlUpdate = (RelativeLayout) getView().findViewById(R.id.rl_check_update);
	    mRlUpdate.setOnClickListener(this);
		// mRootView and getView() are the same view here, because getView returns what
		// onCreateView produced.
		btn_change = (Button) mRootView.findViewById(R.id.btn_change);
		btn_change.setOnClickListener(this);
		// 个人中心
		getView().findViewById(R.id.rl_user).setOnClickListener(this);
		getView().findViewById(R.id.rl_course).setOnClickListener(this);
		getView().findViewById(R.id.rl_teacher).setOnClickListener(this);
		getView().findViewById(R.id.rl_collect).setOnClickListener(this);
		// 理财账户
		getView().findViewById(R.id.rl_money).setOnClickListener(this);
		getView().findViewById(R.id.rl_money_detail).setOnClickListener(this);
		// 账号安全
		getView().findViewById(R.id.rl_change_mobile).setOnClickListener(this);
		getView().findViewById(R.id.rl_password).setOnClickListener(this);
		// 我的课程
		getView().findViewById(R.id.rl_course_all).setOnClickListener(this);
		getView().findViewById(R.id.rl_course_ing).setOnClickListener(this);
		getView().findViewById(R.id.rl_course_pay).setOnClickListener(this);
		getView().findViewById(R.id.rl_course_over).setOnClickListener(this);
		// 后台反馈
		getView().findViewById(R.id.rl_advice).setOnClickListener(this);
		getView().findViewById(R.id.feedback).setOnClickListener(this);
		// 帮助中心
		getView().findViewById(R.id.rl_guide).setOnClickListener(this);
		getView().findViewById(R.id.rl_about).setOnClickListener(this);
		// 退出登录
		getView().findViewById(R.id.logout).setOnClickListener(this);

		mCredit = (TextView) getView().findViewById(R.id.credit);
		mPeriodCount = (TextView) getView().findViewById(R.id.periodCount);
		mCategoryCount = (TextView) getView().findViewById(R.id.categoryCount);
		mAvator = (CircleImageView) mRootView.findViewById(R.id.iv_avator);
		mUserName = (TextView) mRootView.findViewById(R.id.tv_username);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Unregisters the receiver from the application context, the same context it was
		// registered with.
		getActivity().getApplicationContext().unregisterReceiver(mUserRoleReceiver);
		LogUtil.debug(TAG, "onDetach---------------------");
	}
	
	/**
	 * 显示数据+请求数据
	 */
	public void displayData(){
		// Cached data fills the name and avatar right away; the server then fills the counters
		// when postData's reply arrives.
		initData();
		postData();
	}
	/**
	 * 初始化数据
	 */
	private void initData(){
	    userInfo = CurrentUserManager.getCurrentUser();
		// Only a student user is drawn; for any other role, or no user, the views keep their
		// previous content.
		if(userInfo!=null&&userInfo.getRoleType().equals("student")){
			ImageLoadUtil.displayImage(UrlConstants.getImageThumbUrl(userInfo.getAvatorId()), mAvator);
			mUserName.setText(userInfo.getUserName());
			// A sex value of "F" selects the female icon; any other value gets the male icon.
			mUserName.setCompoundDrawablesWithIntrinsicBounds(null, null,
					getResources().getDrawable(userInfo.getSex().equals("F") ? R.drawable.ic_famale : R.drawable.ic_male),
					null);
			// setCompoundDrawablePadding takes pixels, so this is 4 px between the name and the
			// icon.
			mUserName.setCompoundDrawablePadding(4);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_change:
			// The role switch runs only when the dialog commits with true.
			new ConfirmDialog(mAct,"您确定要切换到老师版吗？",
					new OnCommitListener(){
						@Override
						public void commit(boolean value) {
							if(value){
								mAct.changeRole(Role.TEACHER);
							}
						}
			}).show();
			
			break;
		case R.id.rl_user:
			// Request code 1001 makes onActivityResult refetch the profile; every other row passes
			// -1 and uses plain startActivity.
			startWebActivity("personnel_save", "", 1001);
			break;
		case R.id.rl_course_all:
			// An empty type value is sent for the all-orders view, while the next three rows pass
			// doing, unpaid and done.
			startWebActivity("courseindent", "?type=",-1);
			break;
		case R.id.rl_course_ing:
			startWebActivity("courseindent", "?type=doing",-1);
			break;
		case R.id.rl_course_pay:
			startWebActivity("courseindent", "?type=unpaid",-1);
			break;
		case R.id.rl_course_over:
			startWebActivity("courseindent", "?type=done",-1);
			break;
		case R.id.rl_course:
			startWebActivity("myClassTable", "",-1);
			break;
		case R.id.rl_teacher:
			startWebActivity("my_teacher", "",-1);
			break;
		case R.id.rl_collect:
			startWebActivity("teachercollect", "",-1);
			break;
		case R.id.rl_advice:
			startWebActivity("suggestForMe", "",-1);
			break;
		case R.id.rl_money:
			startWebActivity("mymoney", "",-1);
			break;
		case R.id.rl_money_detail:
			startWebActivity("my_purse", "?roleType=student",-1);
			break;
		case R.id.rl_change_mobile:
			// The mobile number is read from the current user at click time and appended as the
			// tel parameter.
			startWebActivity("changeMyPhone",
					"?tel=" + CurrentUserManager.getCurrentUser().getMobile(),-1);
			break;
		case R.id.rl_password:
			startWebActivity("password", "",-1);
			break;
		case R.id.feedback:
			mAct.startChat();
			break;
		case R.id.rl_guide:
			startWebActivity("newCourseStudent", "",-1);
			break;
		case R.id.rl_check_update:
			// Uses the forced update check, as opposed to a silent one, when the user taps the
			// row.
			UpdateHelper.forceCheckUpdate(getActivity());
			break;
		case R.id.rl_about:
			Intent intent = new Intent(getActivity(), FlashActivity.class);
			intent.putExtra("view", true);
	        startActivity(intent);
			break;
		case R.id.logout:
			new ConfirmDialog(mAct,"您确定退出当前账号吗？",
					new OnCommitListener() {
				@Override
				public void commit(boolean value) {
					if(value){
						doLogout();
					}
				}
			}).show();
			break;
		}

	}
	
	/**
	 * 请求数据
	 * queryClientUser
	 */
	private void postData(){
	    // The request is sent with null parameters; the counters come from the data object of the
	    // response.
	    RequestHelper.sendAsyncRequest("/rest/business/user.do?method=queryClientUser", null,
                new RequestCallback() {

                    @Override
                    public void onSuccess(ResponseEntity response) {
                        if(response.isSuccess()){
                            JSONObject obj = response.getDataObject();
                            // optString gives an empty string for a missing key, so an absent
                            // field blanks its TextView instead of throwing.
                            mCredit.setText(obj.optString("credit"));
                            mPeriodCount.setText(obj.optString("periodCount"));
                            mCategoryCount.setText(obj.optString("categoryCount"));
                        } else {
                            // An unsuccessful response shows the server's error message, while
                            // transport failures in onFailure are only logged.
                            InfoTip.show(mAct, response.getErrorMessage());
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
                        LogUtil.debug(TAG,ExceptionUtils.getStackTrace(ex));
                    }
                });
    }

	/** 注销 */
	private void doLogout() {
		// Local logout happens only after the server confirms success; a failed response leaves
		// the session as it was.
		RequestHelper.sendAsyncRequest("/rest/auth.do?method=logout", null,
				new RequestCallback() {

					@Override
					public void onSuccess(ResponseEntity response) {
						if (response.isSuccess()) {
							// The steps run in this order: clear the cached user, log out of IM,
							// reset the push alias, close the database, switch the host to the
							// student role, then broadcast.
							CurrentUserManager.clearCurrentUser();
							IMSDK.userLogout();

							// The callback only logs the result code, the alias and the tags
							// returned by the push SDK.
							JPushInterface.setAlias(mAct, MD5.encrypt(""), new TagAliasCallback() {

								@Override
								public void gotResult(int arg0, String arg1, Set<String> arg2) {
									LogUtil.debug("MainActivity", "arg0:【" + arg0 + "】\narg1:【" + arg1 + "】\narg2【" + arg2 + "】");
								}
							});
							DBHelper.closeDbInstance();
							
							mAct.change(Role.STUDENT);
							Intent intent = new Intent("logout");
							// Sends a broadcast with the action "logout", which any receiver
							// registered for that action gets.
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
						LogUtil.error(mAct.getClass().getSimpleName(), ExceptionUtils.getFullStackTrace(ex));
					}
				});
	}

	private void startWebActivity(String name, String param,int requestCode) {
		Intent artIntent = new Intent(getActivity(), SimpleWebActivity.class);
		// For example, name "my_purse" with param "?roleType=student" gives that page's local URL
		// followed by ?roleType=student.
		artIntent.putExtra("url", UrlDictMapping.getLocalHtml(name) + param);
		artIntent.putExtra("show_loading_on_start", true);
		// A requestCode of -1 means no result is expected; any other value starts the activity for
		// a result.
		if(requestCode==-1)startActivity(artIntent);
		else startActivityForResult(artIntent, requestCode);
	}
	
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The refetch runs for request code 1001 whatever the resultCode is, including when the
		// user backs out.
		if(requestCode==1001){
		   queryUserInfo();
		}
	}
	
	private void queryUserInfo(){
	    RequestHelper.sendAsyncRequest("/rest/business/role.do?method=query", null, new RequestCallback() {
            
            @Override
            public void onSuccess(ResponseEntity response) {
                // A tab removed meanwhile (role switch, logout) has no resources and must not
                // store its old user again.
                if(response.isSuccess()&&isAdded()){
                    JSONObject obj = response.getDataObject();
                    // Updates the cached UserInfo object in place and stores it back as the
                    // current user.
                    UserInfo user = userInfo;
                    user.setNickName(obj.optString("nickName"));
                    user.setAvatorId(obj.optString("avatorId"));
                    user.setUserName(obj.optString("userName"));
                    user.setSex(obj.optString("sex"));
                    user.setBirthDay(obj.optString("birthDay"));
                    CurrentUserManager.setCurrentUser(user);
                    userInfo = user;
                    // Repeats initData's display logic so the new avatar, name and sex icon show
                    // without rebuilding the view.
                    if(userInfo!=null&&userInfo.getRoleType().equals("student")){
                        ImageLoadUtil.displayImage(UrlConstants.getImageThumbUrl(userInfo.getAvatorId()), mAvator);
                        mUserName.setText(userInfo.getUserName());
                        mUserName.setCompoundDrawablesWithIntrinsicBounds(null, null,
                                getResources().getDrawable(userInfo.getSex().equals("F") ? R.drawable.ic_famale : R.drawable.ic_male),
                                null);
                        mUserName.setCompoundDrawablePadding(4);
                    }
                    onResume();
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
                // Any transport failure shows the generic network error string.
                InfoTip.show(mAct, mAct.getString(R.string.pub_network_error));
            }
        });
	}
	
	/**
	 * Reloads both cached and server data when the student role broadcast arrives.
	 */
	class UserRoleReceiver extends BroadcastReceiver {  
		  
        @Override  
        public void onReceive(Context context, Intent intent) {  
            String action = intent.getAction();  
            // The IntentFilter already limits delivery to this action, and this check repeats that
            // condition.
            if(action.equals(UserInfo.ACTION_USER_ROLE_STUDENT)){  
            	displayData();
            }
        }  
	}
}
