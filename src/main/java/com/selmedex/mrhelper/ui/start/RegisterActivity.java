/*
 * Runs the sign-up screen: the user enters a mobile number, requests an SMS code, sets a password
 * and a role, and submits. getVCode sends the number to the code endpoint and drives a 60-second
 * countdown on the code button, resetting the button if the request fails or the server rejects
 * it. doRegister checks the inputs locally, then sends them with the password MD5-hashed. On an
 * accepted response it sets up the signed-in session (push alias, IM login, database, background
 * service, cached mobile), then broadcasts the role and closes. A loading dialog is shown only
 * while the register request runs.
 */
package com.selmedex.mrhelper.ui.start;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.rennoren.im.IMSDK;
import com.rennoren.im.entities.CurrentUser;
import com.selmedex.mrhelper.R;
import com.selmedex.mrhelper.common.cache.CacheManager;
import com.selmedex.mrhelper.common.cache.PublicDataCache;
import com.selmedex.mrhelper.common.network.RequestCallback;
import com.selmedex.mrhelper.common.network.RequestHelper;
import com.selmedex.mrhelper.common.network.RequestParam;
import com.selmedex.mrhelper.common.network.ResponseEntity;
import com.selmedex.mrhelper.common.network.UrlConstants;
import com.selmedex.mrhelper.common.utils.InfoTip;
import com.selmedex.mrhelper.common.utils.LogUtil;
import com.selmedex.mrhelper.common.utils.MD5;
import com.selmedex.mrhelper.common.utils.ParamBuilder;
import com.selmedex.mrhelper.db.DBHelper;
import com.selmedex.mrhelper.service.MainService;
import com.selmedex.mrhelper.ui.common.BaseActivity;
import com.selmedex.mrhelper.ui.common.dialog.LoadingDialog;
import com.selmedex.mrhelper.ui.common.dialog.OptionsDialog2;
import com.selmedex.mrhelper.ui.main.fragment_stu.HomeFragment;
import com.selmedex.mrhelper.ui.web.SimpleWebActivity;
import com.selmedex.mrhelper.user.CurrentUserManager;
import com.selmedex.mrhelper.user.LoginInfo;
import com.selmedex.mrhelper.user.UserInfo;

import cordova.UrlDictMapping;

import java.util.Set;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = RegisterActivity.class.getSimpleName();
	/**
	 * Choices shown in the role dialog; the chosen string is later compared literally against 老师
	 * and 学生 to pick the role that is sent and broadcast.
	 */
	private String[] role = { "老师", "学生" };
	
	private CountDownTimer timer; //倒计时
	
	private EditText mMobile, //手机号
					 mVcode, //验证码
					 mPwd; //密码
	private TextView mTvRole; //角色
	private Button mBtnRegister, //注册
				   mBtnVcode; //验证码按钮
	private LinearLayout mBtnRole; //角色选择按钮
	private CheckBox mPwdVisible, //密码是否可见按钮
		misAgree; //是否已经阅读《用户注册须知》
	/**
	 * Filled by doRegister from the inputs and read again inside its success callback, where
	 * mobile is cached and mRole selects the broadcast.
	 */
	private String mobile, vcode, pwd; //手机号、验证码、密码
	private String mRole;
	private OptionsDialog2 roleOptionDialog;
	private LoadingDialog mLoadingDialog;
	
	private PublicDataCache mPublicDataCache;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPublicDataCache = CacheManager.getPublicDataCache();
		setContentView(R.layout.activity_register);
		setActivityHeader("注册");
		
		// Created once per activity instance; both register callbacks show and dismiss this same
		// dialog.
		if (mLoadingDialog == null) mLoadingDialog = new LoadingDialog(this);
		
		setHeaderBackOnclick(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		initView();
		
		// 60 000 ms in total with a tick every 1 000 ms, so the label counts down in whole
		// seconds; getVCode disables the button, and it is re-enabled only when this finishes or
		// the request is reset.
		timer = new CountDownTimer(60*1000, 1000) {
			
			@Override
			public void onTick(long millisUntilFinished) {
				mBtnVcode.setText("还剩("+millisUntilFinished / 1000+"s)");
			}
			
			@Override
			public void onFinish() {
				mBtnVcode.setText("获取验证码");
				mBtnVcode.setEnabled(true);
			}
		};
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops pending ticks so the countdown does not keep updating the button after the screen
		// is destroyed.
		timer.cancel();
	}
	
	/**
	 * Binds the views and click targets; it must run after setContentView and before the timer or
	 * any click uses mBtnVcode or mPwd.
	 */
	private void initView() {
		mBtnRegister = (Button) findViewById(R.id.btn_register);
		mBtnRegister.setOnClickListener(this);
		
		mBtnVcode = (Button) findViewById(R.id.btn_vcode);
		mBtnVcode.setOnClickListener(this);
		
		mMobile = (EditText) findViewById(R.id.et_mobile);
		mVcode = (EditText) findViewById(R.id.et_vcode);
		mPwd = (EditText) findViewById(R.id.et_pwd);
		mTvRole = (TextView) findViewById(R.id.tv_role);
		mBtnRole = (LinearLayout) findViewById(R.id.ll_role);
		mBtnRole.setOnClickListener(this);
		
		misAgree = (CheckBox) findViewById(R.id.cb_check);
		findViewById(R.id.btn_notice).setOnClickListener(this);
		
		mPwdVisible = (CheckBox) findViewById(R.id.pwdVisible);
		mPwdVisible.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					// Checked shows the password as plain text; unchecked masks it again.
					mPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				}else{
					mPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}
				mPwd.postInvalidate();
				//保持输入框选择的状态
				mPwd.setSelection(mPwd.getText().length());
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_role:
			// The role dialog is built on the first tap and reused; picking an entry only updates
			// the label, which doRegister reads back.
			if (roleOptionDialog == null) {
				roleOptionDialog = new OptionsDialog2(RegisterActivity.this, "请选择角色", role, new OptionsDialog2.OnSelectedListener() {
					@Override
					public void onSeleted(int index, String value) {
						mTvRole.setText(value);
					}
				});
			}
			roleOptionDialog.show();
			break;
		case R.id.btn_notice:
			// Opens the bundled local page mapped to the key other in a web screen, with a loading
			// indicator on start.
			startWebActivity("other");
			break;
		case R.id.btn_vcode:
			getVCode();
			break;
		case R.id.btn_register:
			doRegister();
			break;
		case R.id.btn_close:
			onBackPressed();
			break;
		default:
			break;
		}
	}

	private void startWebActivity(String name) {
		Intent intent = new Intent(this, SimpleWebActivity.class);
		intent.putExtra("url", UrlDictMapping.getLocalHtml(name));
		intent.putExtra("show_loading_on_start", true);
		startActivity(intent);
	}
	
	//处理注册
	private void doRegister(){
		// Password rule: 6 to 12 ASCII letters or digits, not all digits and not all letters;
		// abc123 passes, while 123456 and abcdef fail.
		String regex = "^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{6,12}$";
		mobile = mMobile.getText().toString().trim();
		vcode = mVcode.getText().toString().trim();
		pwd = mPwd.getText().toString().trim();
		mRole = mTvRole.getText().toString().trim();
		// Checks run in order and only the first failure is shown; nothing is sent unless all of
		// them pass, including the agreement box.
		if (TextUtils.isEmpty(mobile)) {
			InfoTip.show(this, "请填写手机号");
		}else if (TextUtils.isEmpty(vcode)) {
			InfoTip.show(this, "请填写验证码");
		}else if (TextUtils.isEmpty(pwd)) {
			InfoTip.show(this, "请填写登录密码");
		}else if (!pwd.matches(regex)) {
			InfoTip.show(this, "密码必须为6-12数字、字母");
		}else if (!misAgree.isChecked()) {
			InfoTip.show(this, "是否已阅读并同意《用户注册须知》");
		}else{
			// The password is sent as its MD5 hash; any role text other than 学生 is sent as
			// teacher.
			RequestParam params = ParamBuilder.buildParam("mobile", mobile)
											  .append("smsCode", vcode)
											  .append("password", MD5.encrypt(pwd))
											  .append("roleType", mRole.equals("学生") ? "student" : "teacher");
			RequestHelper.sendAsyncRequest(UrlConstants.REGISTER_URL, params.toHashMap(), new RequestCallback() {
				@Override
				public void onSuccess(ResponseEntity response) {
					// A delivered response can still be a server-side rejection, which is reported
					// with the server's own message.
					if (response.isSuccess()) {
						final UserInfo userInfo = UserInfo.fromUserInfo(response.getDataObject());
						CurrentUserManager.setCurrentUser(userInfo);
						
						//设置推送别名
						JPushInterface.setAlias(RegisterActivity.this, MD5.encrypt(userInfo.getRoleId()), new TagAliasCallback() {
							@Override
							public void gotResult(int arg0, String arg1, Set<String> arg2) {
								LogUtil.debug(TAG, "arg0:【"+arg0+"】\narg1:【"+arg1+"】\narg2【"+arg2+"】");
							}
						});
						//登录即时通讯
						IMSDK.userLogined(new CurrentUser(userInfo.getRoleId(),userInfo.getSessionId()));
						//打开数据库
						DBHelper.openDbInstance();
						// Starts the background service once the user, the IM session and the
						// database are set up.
						startService(new Intent(RegisterActivity.this, MainService.class));
						
						//用户注册或登录成功后，将用户登录信息保存到缓存中（手机号，不存密码）
						LoginInfo loginInfo = new LoginInfo(mobile, null);
						mPublicDataCache.putCache("user_login_info", loginInfo);
						
						int role = mRole.equals("老师") ? 1 : 0; //老师为1，学生为0
						// 老师 maps to the teacher action and any other role text maps to the
						// student action.
						String action = role == 1 ? UserInfo.ACTION_USER_ROLE_TEACHER : UserInfo.ACTION_USER_ROLE_STUDENT;
						//发送该广播，注册登录成功后发送该广播，告诉主页面角色等消息
						sendBroadcast(new Intent(action));
						HomeFragment.setVisible();
						// Closes registration once the session is set up and the role has been
						// broadcast.
						finish();
					}else{
						InfoTip.show(RegisterActivity.this, response.getErrorMessage());
						RegisterActivity.this.stopService(new Intent(RegisterActivity.this, MainService.class));
					}
					
				}

				@Override
				public void onStart() {
					// onStart and onFinish bracket the request with the loading dialog; a network
					// failure only shows a tip.
					mLoadingDialog.show();
				}

				@Override
				public void onFinish() {
					mLoadingDialog.dismiss();
				}

				@Override
				public void onFailure(Exception ex) {
					InfoTip.show(RegisterActivity.this, "网络连接失败！");
				}
				
			});
		}
	}
	
	//获取验证码
	private void getVCode(){
		// Local variable, separate from the mobile field that doRegister fills.
		String mobile = mMobile.getText().toString().trim();
		if (TextUtils.isEmpty(mobile)) {
			InfoTip.show(this, "手机号不能为空！");
		}else {
			// Disabled before sending so repeated taps cannot fire more requests; it is re-enabled
			// by the timer's onFinish or by the reset paths below.
			mBtnVcode.setEnabled(false);
			RequestParam params = ParamBuilder.buildParam("mobile", mobile)
											  .append("type", "register"); //获取验证码的类型
			RequestHelper.sendAsyncRequest(UrlConstants.VCODE_URL, params.toHashMap(), new RequestCallback() {
				@Override
				public void onSuccess(ResponseEntity response) {
					// A rejected request stops the countdown and restores the button at once; an
					// accepted one leaves the countdown running.
					if (!response.isSuccess()) {
						timer.cancel();
						mBtnVcode.setText("获取验证码");
						mBtnVcode.setEnabled(true);
						InfoTip.show(RegisterActivity.this, response.getErrorMessage());
					}
				}

				@Override
				public void onStart() {
					// The countdown starts when the request starts, not when the code arrives.
					timer.start();
				}

				@Override
				public void onFinish() {
				}

				@Override
				public void onFailure(Exception ex) {
					// A network failure resets the button the same way as a rejection, but shows
					// no message.
					timer.cancel();
					mBtnVcode.setText("获取验证码");
					mBtnVcode.setEnabled(true);
				}
				
			});
		}
	}
}
