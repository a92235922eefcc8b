/*
 * Signs a user in with mobile number, password and role, then sets up the session for the rest of
 * the app. verifyParams reads and checks the three inputs into fields, and doLogin sends them to
 * the auth endpoint. On success the response becomes the current user, the IM SDK and the push
 * alias are bound to that user, the database and background service are started, and the mobile
 * number is cached. A role broadcast is then sent and the screen closes with a result. The role
 * label's text decides the request role, the result extra and the broadcast action.
 */
package com.selmedex.mrhelper.ui.start;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.rennoren.im.IMSDK;
import com.rennoren.im.entities.CurrentUser;
import com.selmedex.mrhelper.R;
import com.selmedex.mrhelper.application.GlobalVars;
import com.selmedex.mrhelper.common.cache.CacheManager;
import com.selmedex.mrhelper.common.cache.PublicDataCache;
import com.selmedex.mrhelper.common.network.RequestCallback;
import com.selmedex.mrhelper.common.network.RequestHelper;
import com.selmedex.mrhelper.common.network.RequestParam;
import com.selmedex.mrhelper.common.network.ResponseEntity;
import com.selmedex.mrhelper.common.utils.InfoTip;
import com.selmedex.mrhelper.common.utils.MD5;
import com.selmedex.mrhelper.common.utils.ParamBuilder;
import com.selmedex.mrhelper.db.DBHelper;
import com.selmedex.mrhelper.service.MainService;
import com.selmedex.mrhelper.ui.common.BaseActivity;
import com.selmedex.mrhelper.ui.common.dialog.LoadingDialog;
import com.selmedex.mrhelper.ui.common.dialog.OptionsDialog2;
import com.selmedex.mrhelper.ui.web.SimpleWebActivity;
import com.selmedex.mrhelper.user.CurrentUserManager;
import com.selmedex.mrhelper.user.LoginInfo;
import com.selmedex.mrhelper.user.UserInfo;

import cordova.UrlDictMapping;

import java.util.Set;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    public static final String TAG = LoginActivity.class.getSimpleName();
    private OptionsDialog2 roleOptionDialog;
    /**
     * Index 0 is the teacher label and index 1 the student label; later code compares the label
     * text, not an index.
     */
    private String[] role = new String[]{"老师", "学生"};
    private EditText mEtMobile;
    private EditText mPassword;
    private LinearLayout mBtnRole;
    private Button mLogin;
    private String mMobie;
    private String mPwd;
    private TextView mTvRole;
    private PublicDataCache mPublicDataCache;
    private String mRole;
    private LoadingDialog mLoading;
    /**
     * Replaced in onCreate by the "role" extra; a missing or empty extra falls back to "student".
     */
    private String defaultRole = "student";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPublicDataCache = CacheManager.getPublicDataCache();

        setContentView(R.layout.activity_login);
        final String roleExtra = getIntent().getStringExtra("role");
        if (TextUtils.isEmpty(roleExtra)) {
            defaultRole = "student";
        } else {
            defaultRole = roleExtra;
        }
        initView();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void initView() {
        setActivityHeader("登录");
        setHeaderBackOnclick(this);
        setHeaderRightOnClick(true, "注册", this);

        mLogin = (Button) findViewById(R.id.btn_login);
        mLogin.setOnClickListener(this);
        mEtMobile = (EditText) findViewById(R.id.et_account);
        mPassword = (EditText) findViewById(R.id.et_password);
        mTvRole = (TextView) findViewById(R.id.tv_role);
        // Only "teacher" selects the teacher label; any other value shows the student label.
        mTvRole.setText(defaultRole.equals("teacher") ? role[0] : role[1]);
        mBtnRole = (LinearLayout) findViewById(R.id.ll_role);
        mBtnRole.setOnClickListener(this);

        findViewById(R.id.findPwd).setOnClickListener(this);

        // A cached login fills in the mobile and password fields.
        LoginInfo info = (LoginInfo) mPublicDataCache.getCache("user_login_info");

        if (info != null) {
            mEtMobile.setText(info.getMobile());
            mPassword.setText(info.getPassword());
        }
        // Editing the mobile number clears the password. The watcher is added after the fields are
        // filled, so filling them does not clear it.
        mEtMobile.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mPassword.setText("");
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;

            case R.id.ll_role:
                if (roleOptionDialog == null) {
                    roleOptionDialog = new OptionsDialog2(this, "请选择角色", role, new OptionsDialog2.OnSelectedListener() {
                        @Override
                        public void onSeleted(int index, String value) {
                            mTvRole.setText(value);
                        }
                    });
                }
                roleOptionDialog.show();
                break;
            case R.id.btn_login:
                doLogin();
                break;
            case R.id.findPwd:
                // 打开web找回密码页面
                startWebActivity("lookForPassword", "", -1);
                break;
            case R.id.header_right:
                startActivity(new Intent(this, RegisterActivity.class));
                finish();
            default:
                break;

        }

    }

    private void startWebActivity(String name, String param, int requestCode) {
        Intent artIntent = new Intent(this, SimpleWebActivity.class);
        // The URL is the local page mapped to the name with the parameter appended.
        artIntent.putExtra("url", UrlDictMapping.getLocalHtml(name) + param);
        artIntent.putExtra("show_loading_on_start", true);
        if (requestCode == -1) {
            startActivity(artIntent);
        } else {
            startActivityForResult(artIntent, requestCode);
        }
    }

    private void doLogin() {
        // Nothing is sent unless verifyParams passes; it also stores the trimmed inputs in the
        // fields used below.
        if (verifyParams()) {
            mLoading = new LoadingDialog(LoginActivity.this);
            RequestParam params = ParamBuilder.buildParam();
            // The password is sent as an MD5 hash, and the role label is mapped back to "teacher"
            // or "student".
            params.append("mobile", mMobie).append("password", MD5.encrypt(mPwd)).append("role", mRole.equals("老师") ? "teacher" : "student")
                    .append("os", "android").append("deviceInfo", GlobalVars.getDeviceInfo()).append("deviceId", GlobalVars.getImei());

            RequestHelper.sendAsyncRequest("/rest/auth.do?method=login", params.toHashMap(), new RequestCallback() {

                @Override
                public void onStart() {
                    mLoading.show();
                }

                @Override
                public void onSuccess(ResponseEntity response) {
                    if (response.isSuccess()) {
                        // Session setup runs in this order: current user, IM login with role id
                        // and session id, push alias from the hashed role id, database, background
                        // service.
                        UserInfo userInfo = UserInfo.fromUserInfo(response.getDataObject());
                        CurrentUserManager.setCurrentUser(userInfo);
                        IMSDK.userLogined(new CurrentUser(userInfo.getRoleId(), userInfo.getSessionId()));
                        JPushInterface.setAlias(LoginActivity.this, MD5.encrypt(userInfo.getRoleId()), new TagAliasCallback() {
                            @Override
                            public void gotResult(int code, String alias, Set<String> tags) {
                            }
                        });
                        DBHelper.openDbInstance();
                        startService(new Intent(LoginActivity.this, MainService.class));
                        // Only the mobile number goes into the new cached login; the password slot
                        // is null.
                        LoginInfo newInfo = new LoginInfo(mMobie, null);
                        mPublicDataCache.putCache("user_login_info", newInfo);
                        Intent intent = getIntent();
                        // 1 for the teacher label and 0 otherwise. The same value picks the
                        // broadcast action that receivers such as ConversationFragment listen for.
                        int role = mRole.equals("老师") ? 1 : 0;
                        intent.putExtra("role", role);
                        // The launching intent, with the role added, is returned as the result.
                        setResult(Activity.RESULT_OK, intent);
                        String action = "";
                        if (role == 1) {
                            action = UserInfo.ACTION_USER_ROLE_TEACHER;
                        } else {
                            action = UserInfo.ACTION_USER_ROLE_STUDENT;
                        }
                        sendBroadcast(new Intent(action));
                        finish();
                    } else {
                        InfoTip.show(LoginActivity.this, response.getErrorMessage());
                        // A rejected login and a network failure both stop MainService.
                        stopService(new Intent(LoginActivity.this, MainService.class));
                    }
                }

                @Override
                public void onFailure(Exception ex) {
                    InfoTip.show(LoginActivity.this, getResources().getString(R.string.pub_network_error));
                    stopService(new Intent(LoginActivity.this, MainService.class));
                }

                @Override
                public void onFinish() {
                    // Dismisses the dialog that doLogin created for this request.
                    mLoading.dismiss();
                }
            });
        }
    }

    /**
     * Returns true only when mobile, password and role are all non-empty after trimming; the first
     * empty one is reported in a tip.
     */
    private boolean verifyParams() {
        boolean ret = false;
        mMobie = mEtMobile.getText().toString().trim();
        mPwd = mPassword.getText().toString().trim();
        mRole = mTvRole.getText().toString().trim();
        if (TextUtils.isEmpty(mMobie)) {
            InfoTip.show(LoginActivity.this, "用户名不能为空");
        } else if (TextUtils.isEmpty(mPwd)) {
            InfoTip.show(LoginActivity.this, "密码不能为空");
        } else if (TextUtils.isEmpty(mRole)) {
            InfoTip.show(LoginActivity.this, "请选择登录角色");
        } else {
            ret = true;
        }
        return ret;
    }
}
