/*
 * Teacher home tab that shows the signed-in teacher's profile, earnings and counts, and routes
 * taps to local web pages, the teacher detail page or a switch to the student role. onViewCreated
 * builds the views, then displayData fills them from the cached user before two async requests,
 * queryUserInfo and postData, refresh them and write the merged user back through
 * CurrentUserManager. displayData runs again when a broadcast for the teacher role arrives and
 * when any page started with request code 1006 returns. The infoComplete and checkComplete flags
 * set by postData gate the detail, publish-course and timetable actions. A first-run chain of
 * guides moves from the info panel to publish-course and then to the timetable, and the four tab
 * buttons are wired only once guide 1 is past.
 */
package com.selmedex.mrhelper.ui.main.fragment_teacher;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selmedex.mrhelper.R;
import com.selmedex.mrhelper.common.cache.CacheManager;
import com.selmedex.mrhelper.common.guide.GuideCache;
import com.selmedex.mrhelper.common.guide.GuideManager;
import com.selmedex.mrhelper.common.network.RequestCallback;
import com.selmedex.mrhelper.common.network.RequestHelper;
import com.selmedex.mrhelper.common.network.ResponseEntity;
import com.selmedex.mrhelper.common.network.UrlConstants;
import com.selmedex.mrhelper.common.utils.ImageLoadUtil;
import com.selmedex.mrhelper.common.utils.InfoTip;
import com.selmedex.mrhelper.common.utils.LogUtil;
import com.selmedex.mrhelper.ui.common.dialog.ConfirmDialog;
import com.selmedex.mrhelper.ui.common.dialog.LoadingDialog;
import com.selmedex.mrhelper.ui.common.dialog.listener.OnCommitListener;
import com.selmedex.mrhelper.ui.common.widget.CircleImageView;
import com.selmedex.mrhelper.ui.main.MainActivity;
import com.selmedex.mrhelper.ui.teacher.TeacherDetailActivity;
import com.selmedex.mrhelper.ui.web.SimpleWebActivity;
import com.selmedex.mrhelper.user.CurrentUserManager;
import com.selmedex.mrhelper.user.Role;
import com.selmedex.mrhelper.user.UserInfo;

import cordova.UrlDictMapping;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.json.JSONObject;

public class TeacherFragment extends Fragment implements OnClickListener{

	/**
	 * Set by getInstance to the most recently created instance; each call replaces it.
	 */
	public static TeacherFragment fragment;
	private static final String TAG = TeacherFragment.class.getSimpleName();
	/**
	 * Both flags stay false until postData succeeds, so until then the gated actions show the
	 * incomplete-info tip.
	 */
	private boolean checkComplete=false;
	private boolean infoComplete=false;
	private MainActivity mAct;
	private ImageView mTabInfo,mTabExparence,mTabCheck,mTabAlbum;
	private CircleImageView mAvator;
	private TextView mUserName,mTvMoney,mTvOrderNum,mTvStuNum,mTvJudgeNum,mLevel;
	private LoadingDialog mLoadingDialog;
	private UserInfo userInfo;
	private Handler mHandler;
	private ScrollView mSv;
	private RelativeLayout teacherInfo;
	private View mRootView,dot1,dot2,dot3;
	
	public UserRoleReceiver mUserRoleReceiver;
	
	/**
	 * Builds a fragment bound to the given activity and attaches the bundle as arguments only when
	 * it is non-null.
	 */
	public static TeacherFragment getInstance(MainActivity activity,
			Bundle bundle) {
		fragment = new TeacherFragment(activity);
		if (bundle != null) {
			fragment.setArguments(bundle);
		}
		return fragment;
	}

	/**
	 * Kept because the framework re-creates fragments through a no-argument constructor; on that
	 * path onAttach sets mAct.
	 */
	public TeacherFragment() {
		super();
	}

	public TeacherFragment(MainActivity activity) {
		super();
		mAct = activity;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException if the host is not a MainActivity.
		mAct = (MainActivity) activity;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflating with a null parent means the root's layout_ attributes are not resolved
		// against the container.
		mRootView = inflater.inflate(R.layout.main_fragment_teacher, null);
		return mRootView;
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if ( hidden ) {
			// Hiding the tab removes any guide overlay, and showing it again re-enables guides.
			GuideManager.getInstance(getActivity()).dismissAll();
		}else {
			GuideManager.getInstance(getActivity()).enable();
		}
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		GuideManager.getInstance(getActivity()).enable();
		// The dialog and handler must exist before initView, which posts to mHandler, and before
		// displayData, whose request callbacks show and dismiss mLoadingDialog.
		mLoadingDialog=new LoadingDialog(mAct);
		mHandler=new Handler();
		initView();
		displayData();
		mUserRoleReceiver=new UserRoleReceiver();
		IntentFilter filter=new IntentFilter();
		filter.addAction(UserInfo.ACTION_USER_ROLE_TEACHER);
		// Registered on the application context; onDetach unregisters it on that same context.
		getActivity().getApplicationContext().registerReceiver(mUserRoleReceiver, filter);
		// Dot visibility depends only on the user cache, so it can be set after the requests are
		// sent.
		displayDot();
 	}
	
	/**
	 * initData shows the cached user right away; the two requests then run concurrently and share
	 * one loading dialog, so the first onFinish to arrive dismisses it.
	 */
	public void displayData(){
		initData();
		queryUserInfo();
		postData();
	}
	
	private void initView() {
		mSv = (ScrollView)mRootView.findViewById(R.id.sv);
		mRootView.findViewById(R.id.btn_change).setOnClickListener(this);
		mRootView.findViewById(R.id.rl_view).setOnClickListener(this);
		mRootView.findViewById(R.id.rl_publish_course).setOnClickListener(this);
		mRootView.findViewById(R.id.rl_my_table).setOnClickListener(this);
		mRootView.findViewById(R.id.ll_money).setOnClickListener(this);
		mRootView.findViewById(R.id.ll_order).setOnClickListener(this);
		mRootView.findViewById(R.id.ll_stu).setOnClickListener(this);
		mRootView.findViewById(R.id.ll_judge).setOnClickListener(this);
		dot1 = mRootView.findViewById(R.id.dot1);
		dot2 = mRootView.findViewById(R.id.dot2);
		dot3 = mRootView.findViewById(R.id.dot3);
		mTvMoney = (TextView) mRootView.findViewById(R.id.tv_money);
		mTvOrderNum  = (TextView) mRootView.findViewById(R.id.tv_order_num);
		mTvStuNum  = (TextView) mRootView.findViewById(R.id.tv_stu_num);
		mTvJudgeNum  = (TextView) mRootView.findViewById(R.id.tv_judge_num);
		mAvator = (CircleImageView) mRootView.findViewById(R.id.iv_avator);
		mUserName = (TextView) mRootView.findViewById(R.id.tv_username);
		mLevel = (TextView) mRootView.findViewById(R.id.level);
		mTabInfo = (ImageView) mRootView.findViewById(R.id.tab_info);
		mTabExparence = (ImageView) mRootView.findViewById(R.id.tab_exparence);
		mTabCheck = (ImageView) mRootView.findViewById(R.id.tab_check);
		mTabAlbum = (ImageView) mRootView.findViewById(R.id.tab_album);
		teacherInfo = (RelativeLayout) mRootView.findViewById(R.id.teacherInfo);
		// until the first guide is dismissed, the tab buttons stay inactive
		if (!GuideCache.getGuide(GuideCache.TEACHER_GUIDE_1)) {
			// Posting delays the scroll and guide 1 until the current message has run, so the
			// scroll view is laid out before it scrolls 300 pixels down.
			mHandler.post(new Runnable() {
				public void run() {
					mSv.scrollBy(0, 300);
					displayGuide1();
				}
			});
			
			teacherInfo.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// When disableGuide for guide 1 returns true the tab buttons are wired;
					// otherwise the tap moves the chain on to guide 2.
					if (GuideManager.getInstance(mAct).disableGuide(GuideCache.TEACHER_GUIDE_1) ) {
						initButton();
					}
					else {
						displayGuide2();
					}
				}
			});
		}else{
			// Guide 1 already recorded, so the tabs are wired at once and teacherInfo gets no
			// listener.
			initButton();
		}
	}
	
	/**
	 * Each dot is shown while its cache key exists; onClick removes the key and hides the dot when
	 * the matching entry is opened.
	 */
	public void displayDot(){
		if(CacheManager.getUserCache().getCache("TEACHER_PURSE_ORDER")!=null){
			dot1.setVisibility(View.VISIBLE);
		}else{
			dot1.setVisibility(View.GONE);
		}		
		if(CacheManager.getUserCache().getCache("TEACHER_ORDER")!=null){
			dot2.setVisibility(View.VISIBLE);
		}else{
			dot2.setVisibility(View.GONE);
		}
		if(CacheManager.getUserCache().getCache("TEACHER_EVELUATE")!=null){
			dot3.setVisibility(View.VISIBLE);
		}else{
			dot3.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Kept apart from initView so these four tabs answer taps only after guide 1.
	 */
	private void initButton() {
		mRootView.findViewById(R.id.rl_album).setOnClickListener(this);
		mRootView.findViewById(R.id.rl_check).setOnClickListener(this);
		mRootView.findViewById(R.id.rl_experience).setOnClickListener(this);
		mRootView.findViewById(R.id.rl_info).setOnClickListener(this);
	}

	private void displayGuide1() {
		GuideManager.getInstance(mAct).showGuide(
				GuideCache.TEACHER_GUIDE_1,
				teacherInfo,
				"审核认证 成果展示",
				Gravity.TOP);
	}
	
	private void displayGuide2() {
		// Scrolls back to the top and waits 200 ms so the publish-course row has settled before
		// guide 2 is anchored to it.
		mSv.scrollTo(0, 0);
		mHandler.postDelayed(new Runnable() {
			public void run() {
				GuideManager.getInstance(mAct).showGuide(
						GuideCache.TEACHER_GUIDE_2,
						mRootView.findViewById(R.id.rl_publish_course),
						"真实发课 合理定价",
						Gravity.BOTTOM);
			}
		}, 200);
	}
	
	/**
	 * Last guide in the chain, anchored under the timetable row and reached from a publish-course
	 * tap.
	 */
	private void displayGuide3() {
		GuideManager.getInstance(mAct).showGuide(
				GuideCache.TEACHER_GUIDE_3,
				mRootView.findViewById(R.id.rl_my_table),
				"详细设置 方便约课",
				Gravity.BOTTOM);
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
		// Pairs with the registration in onViewCreated.
		getActivity().getApplicationContext().unregisterReceiver(mUserRoleReceiver);
	}
	
	private void initData() {
		// Shows the cached user at once, before either request answers; nothing is drawn unless
		// the role type is "teacher".
		userInfo=CurrentUserManager.getCurrentUser();
		if(userInfo!=null&&userInfo.getRoleType().equals("teacher")){
			ImageLoadUtil.displayImage(UrlConstants.getImageThumbUrl(userInfo.getAvatorId()), mAvator);
			mUserName.setText(userInfo.getUserName());
			mUserName.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(
					userInfo.getSex().equals("F")?R.drawable.ic_famale:R.drawable.ic_male), null);
			mUserName.setCompoundDrawablePadding(5);
		}
	}

	private void postData(){
		RequestHelper.sendAsyncRequest("/rest/business/user.do?method=queryClientUser", null, new RequestCallback() {

			@Override
			public void onSuccess(ResponseEntity response) {
				// A tab removed meanwhile (role switch, logout) drops the answer: it would store its
				// old user again.
				if(!isAdded()) return;
				if(response.isSuccess()){
					JSONObject obj=response.getDataObject();
					// Sums two doubles and formats the result, so money 12.5 and totalMoney 7.5
					// give "20.0", shown as "20.0元".
					String money=String.valueOf(obj.optDouble("money")+obj.optDouble("totalMoney"));
					String orderCount=obj.optString("orderCount");
					String studentCount=obj.optString("studentCount");
					String evaluateCount=obj.optString("evaluateCount");
					if(!money.equals("0")&&!TextUtils.isEmpty(money)){
						mTvMoney.setText(money+"元");
					}
					// A count of "0" or an empty string leaves the label's previous text; 3 orders
					// display as " (3)".
					if(!orderCount.equals("0")&&!TextUtils.isEmpty(orderCount)){
						mTvOrderNum.setText(" ("+orderCount+")");
					}
					if(!studentCount.equals("0")&&!TextUtils.isEmpty(studentCount)){
						mTvStuNum.setText(" ("+studentCount+")");
					}
					if(!evaluateCount.equals("0")&&!TextUtils.isEmpty(evaluateCount)){
						mTvJudgeNum.setText(" ("+evaluateCount+")");
					}
					mLevel.setText(obj.optString("userLevel")+"老师");					
					// These two flags decide the gate checks in onClick until the next successful
					// refresh.
					infoComplete=obj.optBoolean("infoComplete");
					checkComplete=obj.optBoolean("checkComplete");
					mTabInfo.setImageResource(infoComplete?R.drawable.teacher_home_superscript_tdsh:R.drawable.teacher_home_superscript_dws);
					mTabExparence.setImageResource(obj.optBoolean("experienceComplete")?R.drawable.teacher_home_superscript_ytj:R.drawable.teacher_home_superscript_wtj);
					mTabCheck.setImageResource(checkComplete?R.drawable.teacher_home_superscript_tdsh:R.drawable.teacher_home_superscript_wrz);
					// Stores the raw "money" field rather than the displayed sum, then saves the
					// updated user.
					userInfo.setMoney(obj.optString("money"));
					userInfo.setCardNum(obj.optString("bankNumber"));
					CurrentUserManager.setCurrentUser(userInfo);
					mTabAlbum.setImageResource(obj.optBoolean("hasAlbum")?R.drawable.teacher_home_superscript_ytj:R.drawable.teacher_home_superscript_wtj);
				} else {
					// A server-side error is shown as a tip; a transport failure reaches onFailure
					// and is only logged.
					InfoTip.show(mAct, response.getErrorMessage());
				}
			}

			@Override
			public void onStart() {
				mLoadingDialog.show();
			}

			@Override
			public void onFinish() {
				// Runs after success or failure, so the dialog shown in onStart is always
				// dismissed.
				mLoadingDialog.dismiss();
			}

			@Override
			public void onFailure(Exception ex) {
				LogUtil.debug(TAG, ExceptionUtils.getStackTrace(ex));
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Tabs wired by initButton reach their cases only after guide 1; the rest are wired in
		// initView.
		switch (v.getId()) {
		case R.id.btn_change:
			// Switching happens only when the dialog commits with true.
			new ConfirmDialog(mAct,"您确定要切换到学生版吗？",new OnCommitListener() {
				@Override
				public void commit(boolean value) {
					if(value){
					mAct.changeRole(Role.STUDENT);
					}
				}
			}).show();
			break;
		case R.id.ll_money:
			// Clearing the cache key first keeps the dot hidden when displayDot runs again.
			CacheManager.getUserCache().remove("TEACHER_PURSE_ORDER");
			dot1.setVisibility(View.GONE);
			startWebActivity("my_purse");
			break;
		case R.id.rl_view:
			// Either missing flag shows the same tip; only a teacher with both flags true opens
			// the detail page.
			if(!infoComplete){
				InfoTip.show(mAct, "需完善基本信息和认证信息！");
			}else if(!checkComplete){
				InfoTip.show(mAct, "需完善基本信息和认证信息！");
			}else{
				Intent teacher=new Intent(getActivity(),TeacherDetailActivity.class);
				// The teacher's own page is opened by role id, with flags marking it as the
				// teacher's own view.
				teacher.putExtra("url", UrlDictMapping.getLocalHtml("teacher")+"?roleType=teacher&isMy=my&id="+userInfo.getRoleId());
				teacher.putExtra("show_loading_on_start", true);
				teacher.putExtra("is_teacher_self", true);
				startActivityForResult(teacher,1006);
			}
			break;
		case R.id.rl_publish_course:
			// When disableGuide for guide 2 returns true the tap acts normally and is gated on
			// both flags; otherwise it shows guide 3 instead.
			if (GuideManager.getInstance(mAct).disableGuide(GuideCache.TEACHER_GUIDE_2) ) {
					if(checkComplete&&infoComplete){
						startWebActivity("issueCourse");
					}
					else if(!checkComplete){
						InfoTip.show(mAct, "需完善基本信息和认证信息！");
					}else if(!infoComplete){
						InfoTip.show(mAct, "需完善基本信息和认证信息！");
					}
			}
			else {
				displayGuide3();
			}
			break;
		case R.id.rl_my_table:
			// When disableGuide for guide 3 returns false the tap does nothing; otherwise it is
			// gated like publish-course.
			if (GuideManager.getInstance(mAct).disableGuide(GuideCache.TEACHER_GUIDE_3) ) {
				if(checkComplete&&infoComplete){
					startWebActivity("teachTime");
				}
				else if(!checkComplete){
					InfoTip.show(mAct, "需完善基本信息和认证信息！");
				}else if(!infoComplete){
					InfoTip.show(mAct, "需完善基本信息和认证信息！");
				}
			}
			break;
		case R.id.ll_order:
			CacheManager.getUserCache().remove("TEACHER_ORDER");
			dot2.setVisibility(View.GONE);
			startWebActivity("teachOrder");
			break;
		case R.id.ll_judge:
			CacheManager.getUserCache().remove("TEACHER_EVELUATE");
			dot3.setVisibility(View.GONE);
			startWebActivity("evaluSugg");
			break;
		case R.id.ll_stu:
			startWebActivity("teachStudent");
			break;
		case R.id.rl_info:
			startWebActivity("teacherInfo");
			break;
		case R.id.rl_experience:
			startWebActivity("teachAchievement");
			break;
		case R.id.rl_album:
			startWebActivity("teachPhoto");
			break;
		case R.id.rl_check:
			startWebActivity("teachCertification");
			break;
		default:
			break;
		}
	}
	
	/**
	 * Every web page uses request code 1006, so returning from any of them refreshes the tab.
	 */
	private void startWebActivity(String name){
		Intent artIntent=new Intent(getActivity(),SimpleWebActivity.class);
		artIntent.putExtra("url", UrlDictMapping.getLocalHtml(name));
		artIntent.putExtra("show_loading_on_start", true);
		startActivityForResult(artIntent, 1006);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The result code is not checked: back navigation or cancel also triggers a full refresh
		// and both requests.
		if(requestCode==1006){
			displayData();
		}
	}
	
	/**
	 * Copies profile fields from the role query into the current userInfo and saves it, but
	 * redraws the avatar and name only for a teacher.
	 */
	private void queryUserInfo() {
		RequestHelper.sendAsyncRequest("/rest/business/role.do?method=query", null, new RequestCallback() {
			@Override
			public void onStart() {
				mLoadingDialog.show();
			}
			@Override
			public void onSuccess(ResponseEntity response) {
				// As in postData: a removed tab has no resources and must not store its old user.
				if(response.isSuccess()&&isAdded()){
					JSONObject obj=response.getDataObject();
					// user and userInfo refer to the same object, so the setters modify the cached
					// user in place.
					UserInfo user=userInfo;
					user.setNickName(obj.optString("nickName"));
					user.setAvatorId(obj.optString("avatorId"));
					user.setUserName(obj.optString("userName"));
					user.setSex(obj.optString("sex"));
					user.setBirthDay(obj.optString("birthDay"));
					userInfo=user;
					CurrentUserManager.setCurrentUser(user);
					if(userInfo!=null&&userInfo.getRoleType().equals("teacher")){
						ImageLoadUtil.displayImage(UrlConstants.getImageThumbUrl(userInfo.getAvatorId()), mAvator);
						mUserName.setText(userInfo.getUserName());
						mUserName.setCompoundDrawablesWithIntrinsicBounds(null, null, 
								getResources().getDrawable(userInfo.getSex().equals("F")?R.drawable.ic_famale:R.drawable.ic_male), null);
						mUserName.setCompoundDrawablePadding(5);
					}
				} 
			}
			@Override
			public void onFailure(Exception ex) {

			}
			@Override
			public void onFinish() {
				
				mLoadingDialog.dismiss();
			}
		});
	}
	
	class UserRoleReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the teacher-role action re-runs displayData, matching the single action in the
			// filter.
			if (intent.getAction().equals(UserInfo.ACTION_USER_ROLE_TEACHER)) {
				displayData();
			}
		}
	}
}
