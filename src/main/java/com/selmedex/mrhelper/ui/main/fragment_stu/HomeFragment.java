/*
 * Builds the student home screen: a banner carousel, a grid of course categories, a
 * recommended-teacher list, a sign-in strip and a login panel shown while no user is signed in.
 * When the view is created, cached banners, categories and teachers are shown first, then fresh
 * copies are requested and written back to the public data cache. The teacher request waits for a
 * location result, because it is sent with the cached current city. A chain of four guide steps
 * moves forward through clicks on the login panel, a category tile, the map button and the more
 * button. A broadcast receiver, activity results and the static setVisible hide or show the login
 * panel and its spacer depending on whether a current user exists.
 */
package com.selmedex.mrhelper.ui.main.fragment_stu;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selmedex.mrhelper.R;
import com.selmedex.mrhelper.application.GlobalVars;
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
import com.selmedex.mrhelper.common.utils.ParamBuilder;
import com.selmedex.mrhelper.entites.BannerItem;
import com.selmedex.mrhelper.entites.CourseCategory;
import com.selmedex.mrhelper.entites.Teacher;
import com.selmedex.mrhelper.ui.common.CitySelectActivity;
import com.selmedex.mrhelper.ui.common.adapter.BaseAdapterHelper;
import com.selmedex.mrhelper.ui.common.adapter.QuickAdapter;
import com.selmedex.mrhelper.ui.common.dialog.ConfirmDialog;
import com.selmedex.mrhelper.ui.common.dialog.listener.OnCommitListener;
import com.selmedex.mrhelper.ui.common.location.LocationHelper;
import com.selmedex.mrhelper.ui.common.widget.MyBanner;
import com.selmedex.mrhelper.ui.common.widget.MyListView;
import com.selmedex.mrhelper.ui.common.widget.MyScrollView;
import com.selmedex.mrhelper.ui.common.widget.NoScrollGridView;
import com.selmedex.mrhelper.ui.main.MainActivity;
import com.selmedex.mrhelper.ui.start.LoginActivity;
import com.selmedex.mrhelper.ui.teacher.SearchActivity;
import com.selmedex.mrhelper.ui.teacher.TeacherDetailActivity;
import com.selmedex.mrhelper.ui.teacher.TeacherListActivity;
import com.selmedex.mrhelper.ui.teacher.TeacherMapActivity;
import com.selmedex.mrhelper.ui.web.SimpleWebActivity;
import com.selmedex.mrhelper.user.CurrentUserManager;
import com.selmedex.mrhelper.user.Locate;
import com.selmedex.mrhelper.user.UserInfo;

import cordova.UrlDictMapping;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 首页
 */
public class HomeFragment extends Fragment implements View.OnClickListener,MyBanner.OnBannerClickListener{

	private static final String TAG = HomeFragment.class.getName();
	private MainActivity mAct; //fragment所依赖的acitity
	/**
	 * Holds the list last given to the banner, so that onBannerClick can map a page position back
	 * to its item; loadFromCache sets it to null when nothing is cached.
	 */
	private List<BannerItem> mBannerItems = new ArrayList<BannerItem>(); //banner list
	private MyBanner mBanner; //banner
	
	private NoScrollGridView mGv; //展示多种课程的gridView 
	private MyListView mListView;
	private View mRootView;
	private CourseAdapter mCourseAdapter;  //展示多种课程的gridView 的适配器
	private TeacherAdapter mTeacherAdapter;
	private List<CourseCategory> mCourseList = new ArrayList<CourseCategory>(); //展示多种课程的gridView 的数据
	/**
	 * Replaced as a whole on each load instead of being changed in place, and passed to the
	 * adapter through refreshData.
	 */
	private List<Teacher> mTeacherList = new ArrayList<Teacher>();
	private Button btnMore,mBtnLoadMore;
	private TextView mSignStr,mScore;
	
	private ImageView kefu,map;
	/**
	 * Set only by a successful location fix and null until then; it is passed to the search screen
	 * and stored with a city picked by hand.
	 */
	private String mLatlng; //当地经纬度
	/**
	 * Static and shared by every instance; it is read again from CurrentUserManager before each
	 * panel visibility change.
	 */
	private static UserInfo userInfo; //当前用户信息
	private MyScrollView mSv;
	/**
	 * Static so that the static setVisible can reach it; it points at the panel bound by the most
	 * recent initView.
	 */
	private static RelativeLayout mUnlogined;
	private ImageView mBtnStu,mBtnTea;
	private TextView mTvCity; //装当前城市（城市名）
	private MyReceiver myReceiver;
	private Button mTop; //回到顶部的按钮
	
	/**
	 * This constructor leaves mAct null until onAttach. Guides, tips, startChat and sign-in
	 * messages all use mAct.
	 */
	public HomeFragment(){}
	public HomeFragment( MainActivity act) {
		this.mAct = act;
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.mAct = (MainActivity) activity;
	}
	/**
	 * Also stores the new instance in the static field fragment, so a later call replaces the
	 * earlier reference.
	 */
	public static HomeFragment getInstance( MainActivity act,Bundle args) {
		fragment = new HomeFragment(act);
		if(args!=null){
			fragment.setArguments(args);
		}
		return fragment; 
	}
	/**
	 * Holds the instance most recently built by getInstance.
	 */
	public static HomeFragment fragment;
	private static View space;  //未登录时显示的占位区域
	
	/**
	 * 创建首页界面
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent, so the layout's root layout parameters are not applied
		// against the container.
		mRootView = inflater.inflate(R.layout.main_fragment_home, null);
		return mRootView;
	}
	
	@Override
	public void onViewCreated(View view,Bundle savedInstanceState){
		// The order matters: the receiver is registered before initView binds views, displayData
		// needs the adapters that initView creates, and startLocate comes last because the teacher
		// request is sent from its callbacks.
		super.onViewCreated(view, savedInstanceState);
		//每次进行首页都对新手引导进行enable
		GuideManager.getInstance(getActivity()).enable();
		myReceiver = new MyReceiver();
		// Listens for both "logout" and "action.user.register"; onDestroy unregisters the same
		// receiver.
		IntentFilter filter = new IntentFilter("logout");
		filter.addAction("action.user.register");
		getActivity().registerReceiver(myReceiver, filter);
		initView();
		displayData();
		startLocate();
	}

	@Override
	public void onHiddenChanged(boolean hidden){
		super.onHiddenChanged(hidden);
		// Guides are dismissed while another tab covers this fragment and enabled again when it is
		// shown.
		if(hidden){
			GuideManager.getInstance(getActivity()).dismissAll();
		}else{
			GuideManager.getInstance(getActivity()).enable();
		}
	}
		
	private void querySignUp() {
		// Skipped when no user is signed in, so signed-out users keep the default texts from the
		// layout.
		if(CurrentUserManager.getCurrentUser()==null)
			return ;
		RequestHelper.sendAsyncRequest("/rest/business/sign.do?method=getSignInfo", null, new RequestCallback() {

			@Override
			public void onStart() {
				
			}

			@Override
			public void onSuccess(ResponseEntity response) {
				if (response.isSuccess()) {
					JSONObject obj = response.getDataObject();
					// The server credit value is shown with a leading plus, for example credit 5
					// becomes "+5".
					mScore.setText("+" + obj.optString("credit"));
					mSignStr.setText(obj.optString("signStr"));
				}
			}

			@Override
			public void onFinish() {
				
			}

			@Override
			public void onFailure(Exception ex) {
				
			}
		});
	}
	
	private void toSignUp() {
		RequestHelper.sendAsyncRequest("/rest/business/sign.do?method=sign", null, new RequestCallback() {
			public void onStart() {	
			}

			@Override
			public void onSuccess(ResponseEntity response) {
				// On success the label switches to the signed-in text; otherwise the server's
				// error message is shown as a tip.
				if (response.isSuccess()) {
					InfoTip.show(mAct, "签到成功");
					mSignStr.setText("已签到");
				}else {
					InfoTip.show(mAct, response.getErrorMessage());
				}
			}

			@Override
			public void onFinish() {
				
			}

			@Override
			public void onFailure(Exception ex) {
				
			}
		});
	}
	
	/**
	 * 启动定位
	 */
	private void startLocate() {
		new LocationHelper(getActivity(), new LocationHelper.OnLocationListener() {

			@Override
			public void onSuccess(final String city, final String address, final String latlng) {
				LogUtil.debug(TAG, "当前城市：" + city + "\n详细地址：" + address + "\n经纬度：" + latlng);
				mLatlng = latlng; 
				
				Locate currCity = (Locate) CacheManager.getPublicDataCache().getCache("current_city"); //缓存的当前城市
				// The teacher list is loaded directly when no city was resolved or the resolved
				// city equals the cached one; any other city triggers a confirmation dialog first.
				if (TextUtils.isEmpty(city) || (currCity!=null && city.equals(currCity.getCity()))) { //该城市没有定位到|定位到的城市跟缓存的城市一样
					//直接加载老师显示列表
					postTeacherList();
				}else { //否则定位到城市
					
					new ConfirmDialog(getActivity(), "您所在的城市为" + city + ",是否切换到当前城市？", new OnCommitListener() {
						
						@Override
						public void commit(boolean whetherToCommit) {
							// On confirmation the cache is updated before postTeacherList runs, so
							// the request uses the new city; declining still loads teachers, but
							// for the old cached city.
							if (whetherToCommit) {
								Locate lacate = new Locate(city, address, latlng);
								CacheManager.getPublicDataCache().putCache("current_city", lacate);
								mTvCity.setText(city + " ");
							}
							postTeacherList();
						}
					}).show();
				}
			}
			
			@Override
			public void onFailed(String failed) {
				LogUtil.error(TAG, ">>>>>>>>>>>>>>>定位失败<<<<<<<<<<<<<<<<<");
				// A failed location still loads the teacher list, using the cached city or the
				// default one.
				postTeacherList();
			}
		});
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		// Pairs with the registration in onViewCreated.
		getActivity().unregisterReceiver(myReceiver);
	}
	/**
	 * Static twin of resumeTab without its null check; it needs initView to have run on some
	 * instance, because mUnlogined and space are assigned there.
	 */
	public static void setVisible(){
		 userInfo = CurrentUserManager.getCurrentUser();
			if (userInfo != null) {
				mUnlogined.setVisibility(View.GONE);
				space.setVisibility(View.GONE);
			} else {
				mUnlogined.setVisibility(View.VISIBLE);
				space.setVisibility(View.VISIBLE);
			}
	}
	
	
	/**
	 * 初始化视图元素
	 */
	private void initView() {
		//点击搜索框，进入搜索界面
		getView().findViewById(R.id.tv_search).setOnClickListener(this);
    	
		mSv = (MyScrollView) getView().findViewById(R.id.sv);
		//显示课程科目
		mGv = (NoScrollGridView) getView().findViewById(R.id.nsgv);
		mBtnLoadMore = (Button) getView().findViewById(R.id.btn_loadmore);
		mBtnLoadMore.setOnClickListener(this);
		btnMore = (Button) getView().findViewById(R.id.btnMore);
		btnMore.setOnClickListener(this);
		mBanner = (MyBanner) mRootView.findViewById(R.id.layout_banner);
		mTvCity = (TextView) getView().findViewById(R.id.tv_city);
		mTvCity.setOnClickListener(this);
		
		mScore = (TextView) mRootView.findViewById(R.id.score);
		mSignStr = (TextView) mRootView.findViewById(R.id.signStr);
		mRootView.findViewById(R.id.ll_signup).setOnClickListener(this);
    	//如果缓存城市不为空，则把当前的取出来显示
		Locate locate = (Locate) CacheManager.getPublicDataCache().getCache("current_city");
		if (locate!=null) {
			LogUtil.info(TAG, locate.toString());
			mTvCity.setText(locate.getCity()==null?"天津市":locate.getCity());
		}
        
		mCourseAdapter = new CourseAdapter(getActivity(), R.layout.home_course_item, mCourseList);
		mGv.setAdapter(mCourseAdapter);
        //teacher list
		mListView=(MyListView) mRootView.findViewById(R.id.lv_teacher);
		mGv.setFocusable(false);
		mListView.setFocusable(false);
		mTeacherAdapter=new TeacherAdapter(getActivity(), R.layout.home_teacher_item, mTeacherList);
		mListView.setAdapter(mTeacherAdapter);
		//登录窗口在未登录下可见，成功登录后设置为不可见
		mUnlogined = (RelativeLayout) mRootView.findViewById(R.id.unLogined);
		mBtnStu = (ImageView) mRootView.findViewById(R.id.loginStu);
		mBtnTea = (ImageView) mRootView.findViewById(R.id.loginTea);
		// Which views take clicks depends on GuideCache.getGuide(HOME_GUIDE_1): when it returns
		// false only the whole panel does, and its click in onClick moves the guide forward; when
		// it returns true the two login images take clicks directly.
		if(!GuideCache.getGuide(GuideCache.HOME_GUIDE_1)){
			mUnlogined.setOnClickListener(this);
		}else{
			mBtnStu.setOnClickListener(this);
			mBtnTea.setOnClickListener(this);
		}
		//设置新手视图
		displayGuide1();
		// space is assigned before resumeTab below, which toggles it together with the panel.
		space = mRootView.findViewById(R.id.space);
		map = (ImageView) mRootView.findViewById(R.id.map);
		kefu = (ImageView) mRootView.findViewById(R.id.kefu);
		map.setOnClickListener(this);
		kefu.setOnClickListener(this);
		
		
		mTop = (Button) mRootView.findViewById(R.id.top);
		mTop.setOnClickListener(this);
		// Sets the initial panel visibility for the current user now that both views are bound.
		resumeTab();
		
		mSv.setOnScrollListener(new MyScrollView.OnScrollViewListener() {

			@Override
			public void onScroll(int scrollY) {
				// The back-to-top button is shown only once the scroll passes the banner; with a
				// 300 px banner, scrollY 301 shows it and 300 hides it.
				if(scrollY>mBanner.getHeight()){
					mTop.setVisibility(View.VISIBLE);
				}else{
					mTop.setVisibility(View.GONE);
				}
			}
		});
	}
	
	private void displayGuide1() {
		// 引导1指向登录面板：只在面板显示（未登录）时显示
		if (CurrentUserManager.getCurrentUser() == null)
			GuideManager.getInstance(mAct).showGuide(GuideCache.HOME_GUIDE_1, mUnlogined, "身份注册 自由切换", Gravity.TOP);
	}
	
	private void displayGuide2() {
		// The second guide points at the category grid, so it is skipped until categories are
		// loaded; the scroll first brings the grid just below the banner into view.
		if (mCourseList!=null&&mCourseList.size()>0) {
			mSv.scrollTo(0, mBanner.getHeight());
			GuideManager.getInstance(mAct).showGuide(GuideCache.HOME_GUIDE_2, mGv, "科目分类", Gravity.BOTTOM);
		}
	}
	
	private void displayGuide3() {
		GuideManager.getInstance(mAct).showGuide(GuideCache.HOME_GUIDE_3, map, "好老师 搜附近", Gravity.TOP);
	}
	
	private void displayGuide4() {
		GuideManager.getInstance(mAct).showGuide(GuideCache.HOME_GUIDE_4, btnMore, "名师推荐 智能筛选", Gravity.LEFT|Gravity.TOP);
	}
	
	/**
	 * 更改Tab显示
	 */
	public void resumeTab(){
		// Does nothing to the views before onCreateView has inflated the root; only userInfo is
		// refreshed.
		userInfo = CurrentUserManager.getCurrentUser();
		if(mRootView!=null){
			if (userInfo != null) {
				mUnlogined.setVisibility(View.GONE);
				space.setVisibility(View.GONE);
			} else {
				mUnlogined.setVisibility(View.VISIBLE);
				space.setVisibility(View.VISIBLE);
			}
		}

	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * 展示数据
	 */
	private void displayData() {
		// Cached data is drawn first so the screen is filled before the requests below return; the
		// teacher list is not requested here but after the location result.
		loadFromCache(); //先从缓存中取数据来显示
		postBannerData(); //请求轮播图
		postCourseList(); //请求课程科目
		querySignUp();
	}
	
	/**
	 * 请求轮播图数据
	 */
	private void postBannerData() {
		//入参是否推荐
		RequestHelper.sendAsyncRequest("/rest/info.do?method=queryList", ParamBuilder.buildParam("isRecommend", "true")
				.toHashMap(), new RequestCallback() {

			@Override
			public void onStart() {
				
			}

			@Override
			public void onSuccess(ResponseEntity response) {
				if (response.isSuccess()) {
					//banner
					JSONObject banner = response.getDataObject();
					JSONArray bannerArray = banner.optJSONArray("list");
					List<BannerItem> bannerItems = BannerItem.fromJson(bannerArray);
					// Results are cached before the size check, so an empty list replaces an older
					// cached banner list.
					CacheManager.getPublicDataCache().putCache("HOME_BANNER_LIST", bannerItems);
					// Results are cached even when empty, but the banner (and the list its clicks
					// index) is only replaced when there is at least one item.
					if(bannerItems.size()>0){
						mBannerItems = bannerItems;
						mBanner.setViewPagerViews(getActivity(), mBannerItems, HomeFragment.this);
					}
				}
			}

			@Override
			public void onFailure(Exception ex) {
				ex.printStackTrace();
			}

			@Override
			public void onFinish() {
				
			}
		});
	}
	
	/**
	 * 请求课程科目
	 */
	private void postCourseList() {
		RequestHelper.sendAsyncRequest("/rest/category.do?method=queryCategory", null, new RequestCallback() {

			@Override
			public void onSuccess(ResponseEntity response) {
				if (response.isSuccess()) {
					JSONObject obj = response.getDataObject();
					mCourseList = CourseCategory.fromJson(obj.optJSONArray("list"));
					if (mCourseList!=null) {
						// Up to 8 categories are shown as they are; with more, the first 7 are
						// kept and an "更多" tile with id "show" is added, for example 12 categories
						// become 7 plus the tile, 8 in all.
						if (mCourseList.size()<=8) {
							mCourseAdapter.refreshData(mCourseList);
						}else {
							mCourseList = new ArrayList<CourseCategory>(mCourseList.subList(0, 7));
							mCourseList.add(new CourseCategory("show", "show", "更多", "demo:ic_home_more.png"));
							mCourseAdapter.refreshData(mCourseList);
						}
						// The trimmed list, with its extra tile, is what gets cached.
						CacheManager.getPublicDataCache().putCache("HOME_COURSE_LIST", mCourseList);
					}
				}else {
					// Only a response marked as unsuccessful shows a tip; a transport failure is
					// ignored in onFailure.
					InfoTip.show(getActivity(), response.getErrorMessage());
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
				
			}
		});
	}
	
	/**
	 * 请求老师列表
	 */
	private void postTeacherList() {
		Locate locate = (Locate) CacheManager.getPublicDataCache().getCache("current_city");
		// When no city is cached, a default Locate is built and also cached, so later reads,
		// including loadMore, see the same city.
		if (locate==null) { //默认定位到天津
			locate = new Locate("天津市", "天津市", "117.20,39.13");
			CacheManager.getPublicDataCache().putCache("current_city", locate);
		}
		RequestHelper.sendAsyncRequest("/rest/home.do?method=teacherList", 
				ParamBuilder.buildParam("isRecommend", "true")
				.append("city", locate.getCity())
				.append("query", "")
				.append("location", locate.getLatlng()).toHashMap(), new RequestCallback() {
					
					@Override
					public void onSuccess(ResponseEntity response) {
						if (response.isSuccess()) {
							JSONObject teacher = response.getDataObject();
							mTeacherList = Teacher.fromJson(teacher.optJSONArray("list"));
							// Cached even when empty, while the adapter is refreshed only for a
							// non-empty list, so an empty reply leaves the previous rows on
							// screen.
							CacheManager.getPublicDataCache().putCache("HOME_TEACHER_LIST", mTeacherList);
							if(mTeacherList!=null&&mTeacherList.size()>0){
								mTeacherAdapter.refreshData(mTeacherList);
							}
						}else {
							InfoTip.show(getActivity(), response.getErrorMessage());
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
						
					}
				});
	}

	/**
	 * 从缓存中取数据
	 */
	private void loadFromCache() {
		//banner
		mBannerItems = (List<BannerItem>) CacheManager.getPublicDataCache().getCache("HOME_BANNER_LIST");
		if (mBannerItems!=null&&mBannerItems.size()>0) {
			mBanner.setViewPagerViews(getActivity(), mBannerItems, this);
		}
		//课程List
		mCourseList = (List<CourseCategory>) CacheManager.getPublicDataCache().getCache("HOME_COURSE_LIST");
		if (mCourseList!=null&&mCourseList.size()>0) {
			if (mCourseList.size()>8) {
				mCourseList.add(new CourseCategory("show", "show", "更多", "demo:ic_home_more.png"));
			}
			mCourseAdapter.refreshData(mCourseList);
		}
		//老师推荐List
		mTeacherList = (List<Teacher>) CacheManager.getPublicDataCache().getCache("HOME_TEACHER_LIST");
		if (mTeacherList!=null&&mTeacherList.size()>0) {
			mTeacherAdapter.refreshData(mTeacherList);
		}
	}
	
	//-----------------------------------------banner点击事件-----------------------------------------------------
	@Override
	public void onBannerClick(int position) {
		// position indexes the same list that was last passed to setViewPagerViews; the page
		// opened is the local "active" page with the item id as query.
		BannerItem item = mBannerItems.get(position);
		LogUtil.debug(TAG, item.toString());
		// -1 makes startWebActivity use a plain startActivity.
		startWebActivity("active", "?id=" + item.getId(),-1);
	}
	
	
	//-----------------------------------------点击事件-----------------------------------------------------
	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.top:
			mSv.smoothScrollTo(0, 0);
			break;
		case R.id.map: //我的好老师 按钮
			// When disableGuide for the third guide returns true, the click opens the map screen;
			// otherwise the fourth guide is shown and nothing is opened.
			if(GuideManager.getInstance(mAct).disableGuide(GuideCache.HOME_GUIDE_3)){
				startActivity(new Intent(getActivity(),TeacherMapActivity.class));
			}else{
				displayGuide4();
				
			}
			break;
		case R.id.tv_city: //城市选择
			intent = new Intent(getActivity(), CitySelectActivity.class);
			// The chosen city returns through onActivityResult with request code 100.
			startActivityForResult(intent, 100);
			break;
		case R.id.tv_search: //去搜索
			intent = new Intent(getActivity(), SearchActivity.class);
			intent.putExtra("mLatlng", mLatlng);
			startActivity(intent);
			break;
		case R.id.ll_signup: //签到
			if (CurrentUserManager.getCurrentUser()!=null) {
				toSignUp();
			}else {
				InfoTip.show(mAct, "您还未登陆哦~");
			}
			break;
		case R.id.kefu:
			mAct.startChat();
			break;
		case R.id.btnMore: //名师推荐里跳转列表列
			// When disableGuide for the fourth guide returns true the full teacher list opens;
			// otherwise the view scrolls back to the top.
			if(GuideManager.getInstance(mAct).disableGuide(GuideCache.HOME_GUIDE_4)){
				loadMore();
			}else{
				mSv.scrollTo(0, 0);
			}
			break;
		case R.id.btn_loadmore: //加载查看全部老师列表
			// Unlike btnMore, this button requires a signed-in user before opening the list.
			if (CurrentUserManager.getCurrentUser()==null) {
				InfoTip.show(getActivity(), "您还未登录，请登录");
			}else {
				loadMore();
			}
			break;
		case R.id.unLogined:
			// When disableGuide for the first guide returns false, the second guide is shown and
			// clicks move from the panel to the two login images, so this branch runs at most once
			// per bound panel.
			if(!GuideManager.getInstance(mAct).disableGuide(GuideCache.HOME_GUIDE_1)){
				displayGuide2();
				mUnlogined.setOnClickListener(null);
				mBtnStu.setOnClickListener(this);
				mBtnTea.setOnClickListener(this);
			}
			break;
		case R.id.loginStu: //弹出登录框
			// The role string is sent to the login screen, whose result returns with request code
			// 101.
			login("student");
			break;
		case R.id.loginTea:
			login("teacher");
			break;
		default:
			break;
		}
	}
	
	private void loadMore() {
		// Uses the same default city as postTeacherList and caches it when missing.
		Locate locate = (Locate) CacheManager.getPublicDataCache().getCache("current_city");
		if (locate==null) { //默认定位到天津
			locate = new Locate("天津市", "天津市", "117.20,39.13");
			CacheManager.getPublicDataCache().putCache("current_city", locate);
		}
		Intent loadmoreIntent = new Intent(getActivity(), TeacherListActivity.class);
		// The list page URL carries the city and coordinates as query parameters, with query
		// always empty.
		loadmoreIntent.putExtra("url", UrlDictMapping.getLocalHtml("teacher_li") + "?city="
		+ locate.getCity() + "&query=" + "&latlng=" + locate.getLatlng());
		loadmoreIntent.putExtra("show_loading_on_start", true);
		startActivity(loadmoreIntent);
	}
	/**
	 * 进入到login页面
	 */
	public void login(String role){
		Intent intent=new Intent(getActivity(),LoginActivity.class);
		intent.putExtra("role", role);
		startActivityForResult(intent, 101);
	}
	
	class TeacherAdapter extends QuickAdapter<Teacher>{

		public TeacherAdapter(Context context, int layoutResId,
				List<Teacher> data) {
			super(context, layoutResId, data);
		}
		
		@Override
		protected void convert(final BaseAdapterHelper helper, final Teacher item){
			ImageLoadUtil.displayImage(UrlConstants.getResourceUrl(item.getAvatorId()),(ImageView) helper.getView(R.id.iv_avatar));
			helper.setText(R.id.tv_name, item.getTeacherName());
			TextView sexIcon=(TextView) helper.getView(R.id.tv_name);
			// A sex value of "F" selects the female icon, any other value the male one, drawn to
			// the right of the name.
			sexIcon.setCompoundDrawablesWithIntrinsicBounds(null, null, getActivity().getResources().getDrawable(item.getSexy().equals("F")? R.drawable.ic_famale : R.drawable.ic_male), null);
			
			sexIcon.setCompoundDrawablePadding(4);
			helper.setText(R.id.tv_price, "￥"+item.getPrice()+"起");
			helper.setText(R.id.tv_years, item.getTeachAge()+"年教龄");
			helper.setText(R.id.userLevel, item.getUserLevel());
			helper.setText(R.id.tv_catagory, item.getCategory()+"—");
			helper.setText(R.id.tv_courseName, item.getCourseName());
			helper.setText(R.id.tv_content, item.getSign().trim());
			helper.setText(R.id.tv_teacher_identification, item.getCertify());
			helper.setText(R.id.tv_evaluateNum, item.getEvaluateNum()+"条评论");
			helper.setText(R.id.tv_distance, item.getDistance()+"km");//距离
			
			helper.setOnClickListener(R.id.layoutContent, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Signed-out users get a tip and the login screen, started without a request
					// code, so onActivityResult does not refresh the panel for that path.
					if (CurrentUserManager.getCurrentUser()==null) {
						InfoTip.show(getActivity(), "您还未登录，请登录");
						startActivity(new Intent(getActivity(),LoginActivity.class));
					}else{
						Intent teacher=new Intent(getActivity(),TeacherDetailActivity.class);
						if(helper.getPosition()<7){
							
							teacher.putExtra("url", UrlDictMapping.getLocalHtml("teacher") + "?id=" + item.getId());
						}else{
							teacher.putExtra("url", UrlDictMapping.getLocalHtml("allCatalog"));
						}
						teacher.putExtra("show_loading_on_start", true);
						startActivity(teacher);
					}
				}
			});
		}
	}
	

	
	class CourseAdapter extends QuickAdapter<CourseCategory> {

		
		public CourseAdapter(Context context, int layoutResId,
				List<CourseCategory> data) {
			super(context, layoutResId, data);
		}

		@Override
		protected void convert(final BaseAdapterHelper helper,final CourseCategory item) {
			helper.setText(R.id.tv_title, item.getName());
			// The icon is loaded only when the category has a resource id; the extra "更多" tile has
			// one.
			if (!TextUtils.isEmpty(item.getResId())) {
				ImageView iv = (ImageView) helper.getView(R.id.iv_img);
				/**
				 * 显示课程科目icon区域
				 */
				int w = GlobalVars.getScreenWidth()/7;
				iv.setLayoutParams(new LinearLayout.LayoutParams(w, w));
				ImageLoadUtil.displayImage(UrlConstants.getResourceUrl(item.getResId()), iv);
			}
			helper.getView().setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Both branches share the guide check: when disableGuide for the second guide
					// returns true a web page opens, the "show" tile opening the full catalog and
					// any other tile its own category by code; otherwise the third guide is shown.
					if (item.getId().equals("show")) {
						if(GuideManager.getInstance(mAct).disableGuide(GuideCache.HOME_GUIDE_2)){
							Intent moreIntent = new Intent(getActivity(), SimpleWebActivity.class);
							moreIntent.putExtra("url", UrlDictMapping.getLocalHtml("allCatalog"));
							moreIntent.putExtra("show_loading_on_start", true);
							startActivity(moreIntent);
						}else{
							displayGuide3();
						}
						
					} else {
						if(GuideManager.getInstance(mAct).disableGuide(GuideCache.HOME_GUIDE_2)){
							Intent moreIntent = new Intent(getActivity(), SimpleWebActivity.class);
							moreIntent.putExtra("url", UrlDictMapping.getLocalHtml("catalog_detail") + "?code=" + item.getCode());
							moreIntent.putExtra("show_loading_on_start", true);
							startActivity(moreIntent);
						}else{
							displayGuide3();
						}
						
					}
				}
			});
		}
	}
	
	/**
	 * 接受注册或登出的广播，更改首页内容
	 *
	 */
	class MyReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// Both actions set panel visibility from the current user; logout also resets the
			// sign-in strip to its first-sign-in texts.
			if(intent.getAction().equals("logout")){
				userInfo = CurrentUserManager.getCurrentUser();
				if(userInfo!=null){
					mUnlogined.setVisibility(View.GONE);
					space.setVisibility(View.GONE);
				}else{
					mUnlogined.setVisibility(View.VISIBLE);
					space.setVisibility(View.VISIBLE);
				}
				mScore.setText("+5");
				mSignStr.setText("首次签到");
			}else if(intent.getAction().equals("action.user.register")){
				userInfo = CurrentUserManager.getCurrentUser();
				if(userInfo!=null){
					mUnlogined.setVisibility(View.GONE);
					space.setVisibility(View.GONE);
				}else{
					mUnlogined.setVisibility(View.VISIBLE);
					space.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	private void startWebActivity(String name, String param,int requestCode) {
		Intent artIntent = new Intent(getActivity(), SimpleWebActivity.class);
		artIntent.putExtra("url", UrlDictMapping.getLocalHtml(name) + param);
		artIntent.putExtra("show_loading_on_start", true);
		// -1 means no result is expected; any other code starts the page for a result.
		if (requestCode==-1) {
			startActivity(artIntent);
		}else
			startActivityForResult(artIntent, requestCode);
	}
	
	@Override
	public void onActivityResult(int requestCode,int resultCode,Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK is handled, so a cancelled city or login screen changes nothing.
		if(resultCode==Activity.RESULT_OK){
			if(requestCode==100){
				String city = data.getStringExtra("data");
				// A hand-picked city is stored with an empty address and the last fixed
				// coordinates, which are null if no location fix has arrived; the teacher list is
				// then reloaded for it.
				CacheManager.getPublicDataCache().putCache("current_city", new Locate(city, "", mLatlng));
				mTvCity.setText(city + " ");
				postTeacherList();
			}else if(requestCode==101){
				// After login the panel and spacer follow the current user, the same rule
				// resumeTab applies.
				userInfo = CurrentUserManager.getCurrentUser();
				if (userInfo != null) {
					mUnlogined.setVisibility(View.GONE);
					space.setVisibility(View.GONE);
				}else{
					mUnlogined.setVisibility(View.VISIBLE);
					space.setVisibility(View.VISIBLE);
				}
			}
		}

	}
}
