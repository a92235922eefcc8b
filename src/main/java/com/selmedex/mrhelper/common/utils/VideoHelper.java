/*
 * Wraps an FFmpeg binary to read a video's duration and to compress a video, and also launches the
 * camera's video capture. init must run first: it stores the context and the FFmpeg instance in
 * static fields and loads the binary. Each command method builds an argument array and runs it
 * asynchronously. While the command runs, it shows a ProgressDialog that is created in the
 * handler's onStart and dismissed on finish, success or failure. Results return through
 * OnResultListener as a string: seconds for the duration, or the output path for compression.
 */
package com.selmedex.mrhelper.common.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;
import android.util.Log;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.File;

public class VideoHelper {
	private static String TAG = "VideoHelper";
	
	/**
	 * Null until init runs; both command methods call execute on it directly.
	 */
	public static FFmpeg ffmpeg;
	/**
	 * The context given to init; every progress dialog is built from it.
	 */
	private static Context sContext;
	/**
	 * Each dialog field is reassigned in its command's onStart and is shared by all calls of that
	 * command.
	 */
	private static ProgressDialog progressDialog1;
	private static ProgressDialog progressDialog2;
		
    public static void init(Context ctx) {
		sContext = ctx;
		ffmpeg = FFmpeg.getInstance(sContext);
		loadFFMpegBinary();
    }
    
    /*
     * 开启视频拍摄
     */
    public static void startVideoRecord(Activity act){
		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		// EXTRA_DURATION_LIMIT is in seconds, so recording stops at 30 seconds; the caller's
		// onActivityResult must match request code 102.
		intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 30);
		act.startActivityForResult(intent, 102);
    }
    
    /*
     * 获取视频时间长度
     */
    public static void getVideoTimeLength(String path,final OnResultListener listener) {
        // The command string is split on single spaces, so each argument, including the path, must
        // be free of spaces.
        final String[] command = ("-i " + path).split(" ");
        try {
            ffmpeg.execute(command, new ExecuteBinaryResponseHandler() {

                // The dialog field is created in onStart, so the other callbacks rely on onStart
                // having run first.
                @Override
                public void onFailure(String output) {
                    System.out.println(TAG + "====onFailure:--->\n"+output);
                    progressDialog1.dismiss();
                }

                @Override
                public void onSuccess(String output) {
                    System.out.println(TAG + "====onSuccess:--->\n"+output);
                    progressDialog1.dismiss();
                }

                @Override
                public void onProgress(String output) {
                    Log.d(TAG, "Started command : ffmpeg " + command);

                    if (progressDialog1.isShowing()) {
                        progressDialog1.setMessage("获取视频信息...");
                      }
                    
                    /*
                     * 信息提示：
                     * 
                      Input #0, mov,mp4,m4a,3gp,3g2,mj2, from '/mnt/sdcard/DCIM/Camera/VID_20150703_114935.mp4':
                      Metadata:
                        major_brand     : mp42
                        minor_brand     : isom
                        compatible_brands: isommp42
                        create_time     : 2015-07-03 03:49:44
                      Duration: 00:00:05.30, start: 0.000000, bitrate: 1318 kb/s
                        Stream #0:0(eng): Video: h264 (Main) (avc1 / 0x31637661), yuv420p, 1280x720, 1183 kb/s, 24 fps, 90k tbr, 90k tbn
                       Metadata:
                        create_time     : 2015-07-03 03:49:44
                        Stream #0:1(eng): Audio: aac (mp4a / 0x6134706D), 22050 Hz, mono, s16, 95 kb/s
                       Metadata:
                        create_time     : 2015-07-03 03:49:44
                    *  
                    * 从中可以看到视频的时间长度， 5.30
                    */
                    
                    // 00:00:05.30
                    if(output.contains("Duration:")){
                        // Splitting with limit 2 keeps everything after the first "Duration:".
                        // substring(1,9) skips the leading space and takes eight characters, so "
                        // 00:00:05.30, start…" becomes "00:00:05". getMills then returns "5",
                        // dropping the fraction.
                        String[] temp = output.split("Duration:",2);
                        String timeLength = temp[1].substring(1,9);
                        String length = TimeUtil.getMills(timeLength); // 换算为秒
                        System.out.println("视频时长："+length);
                        progressDialog1.dismiss();
                        // The listener fires for each progress line containing "Duration:", and
                        // never if no such line appears.
                        listener.result(length);
                      }
                    
                    
                    System.out.println(output);
                }

                @Override
                public void onStart() {
                	// 参数一：... / ffmpeg -i xxx.mp4
                    Log.d(TAG, "Started command : ffmpeg " + command);
                    progressDialog1 = new ProgressDialog(sContext,ProgressDialog.THEME_HOLO_LIGHT);
                    progressDialog1.setCanceledOnTouchOutside(false);
                    progressDialog1.setMessage("获取视频信息...");
                    progressDialog1.show();
                }

                @Override
                public void onFinish() {
                    Log.d(TAG, "Finished command : ffmpeg " + command);
                    progressDialog1.dismiss();
                    System.out.println("!!!!!! onFinish.");
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            // do nothing for now
        }

    }
	
    public static void execFFmpegBinary(final String path,final OnResultListener listener) {
    	String fileName = new File(path).getName();
    	// The output name is the input name up to its first dot, e.g. "clip.v1.mp4" gives
    	// "clip.mp4" in the app's data directory; two inputs sharing that stem map to the same
    	// output file.
    	String tempName = fileName.split("[.]")[0];
    	final String tempPath = "/data/data/com.selmedex.mrhelper/"+tempName+".mp4"; // 压缩视频，保存的地址  
    	
        // -y lets ffmpeg overwrite an existing output file, and -qscale 150 sets a fixed quality
        // scale for the encode.
        final String[] command = ("-i " + path + " -y -qscale 150 -strict -2 " + tempPath).split(" ");
        // -strict -2 : 允许使用实验性的编码器
        	
        try {
            ffmpeg.execute(command, new ExecuteBinaryResponseHandler() {

                @Override
                public void onFailure(String output) {
                    System.out.println(TAG + "====onFailure:--->\n"+output); 
                    progressDialog2.dismiss();
                }

                @Override
                public void onSuccess(String output) {
                	System.out.println(TAG + "====onSuccess:--->\n"+output);
                    // The listener is called only on success, with the compressed file path. A
                    // failure, or a command that is already running, leaves it uncalled.
                    listener.result(tempPath);
                    progressDialog2.dismiss();
                }

                @Override
                public void onProgress(String output) {
                    progressDialog2.setMessage("正在压缩...");
                    
                    System.out.println(output);
                }

                @Override
                public void onStart() {
                    Log.d(TAG, "Started command : ffmpeg " + command);
                    progressDialog2 = new ProgressDialog(sContext,ProgressDialog.THEME_HOLO_LIGHT);
                    progressDialog2.setTitle(null);
                    progressDialog2.setCanceledOnTouchOutside(false);
                    progressDialog2.setMessage("正在压缩...");
                    progressDialog2.show();
                }

                @Override
                public void onFinish() {
                    Log.d(TAG, "Finished command : ffmpeg " + command);
                    progressDialog2.dismiss();
                    System.out.println("!!!!!! onFinish.");
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            // do nothing for now
        }

    }

    private static void loadFFMpegBinary() {
        try {
            // Loading the binary is asynchronous; both the handler's failure callback and the
            // not-supported exception lead to showUnsupportedExceptionTip.
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {

                @Override
                public void onFailure() {
                	showUnsupportedExceptionTip();
                }
            });
        } catch (FFmpegNotSupportedException e) {
            showUnsupportedExceptionTip();
        }
    }

    private static void showUnsupportedExceptionTip() {
    }
    
    
    /**
     * Receives a command's result as a string: a duration in seconds or the path of the compressed
     * file.
     */
    public static interface OnResultListener{
    	public void result(String result);
    }
}
