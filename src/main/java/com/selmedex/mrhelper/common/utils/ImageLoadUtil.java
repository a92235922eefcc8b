package com.selmedex.mrhelper.common.utils;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * 图片加载（universal-image-loader）：支持 http://、file://、assets://、drawable:// 等地址
 */
public class ImageLoadUtil {

	private static DisplayImageOptions sOptions;
	private static DisplayImageOptions sCircleOptions;

	public static void initialize(Context ctx) {
		sOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
		sCircleOptions = new DisplayImageOptions.Builder().cloneFrom(sOptions)
				.displayer(new CircleBitmapDisplayer()).build();
		ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(ctx)
				.defaultDisplayImageOptions(sOptions).build());
	}

	public static void displayImage(String uri, ImageView imageView) {
		ImageLoader.getInstance().displayImage(uri, imageView, sOptions);
	}

	public static void displayImage(String uri, ImageView imageView, ImageLoadingListener listener) {
		ImageLoader.getInstance().displayImage(uri, imageView, sOptions, listener);
	}

	/**
	 * 显示为圆形
	 */
	public static void displayCircleImage(String uri, ImageView imageView) {
		ImageLoader.getInstance().displayImage(uri, imageView, sCircleOptions);
	}

	public static int dip2px(Context ctx, float dp) {
		return (int) (dp * ctx.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int dp2px(Context ctx, int dp) {
		return dip2px(ctx, dp);
	}
}
