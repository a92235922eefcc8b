package com.selmedex.mrhelper.ui.common.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.selmedex.mrhelper.common.network.UrlConstants;
import com.selmedex.mrhelper.common.utils.ImageLoadUtil;
import com.selmedex.mrhelper.entites.BannerItem;

import java.util.List;

/**
 * 首页轮播图
 */
public class MyBanner extends FrameLayout {

	public interface OnBannerClickListener {
		void onBannerClick(int position);
	}

	private ViewPager mPager;

	public MyBanner(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPager = new ViewPager(context);
		addView(mPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setViewPagerViews(final Context ctx, final List<BannerItem> items, final OnBannerClickListener listener) {
		mPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return items.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, final int position) {
				ImageView iv = new ImageView(ctx);
				iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
				ImageLoadUtil.displayImage(UrlConstants.getResourceUrl(items.get(position).getResId()), iv);
				iv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						listener.onBannerClick(position);
					}
				});
				container.addView(iv);
				return iv;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
	}
}
