/*
 * Plays a full-screen splash video, then opens the main screen unless the activity was started
 * with the "view" extra set. Completion, a playback error and the skip button all lead to
 * enterMainActivity, which closes the splash and restores the media volume saved in onCreate. A
 * checkbox mutes the video by setting the system music stream to zero. Because that change affects
 * the whole system, onStart mutes again when the box is checked and onStop restores the saved
 * volume.
 */
package com.selmedex.mrhelper.ui.start;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.VideoView;

import cn.jpush.android.api.JPushInterface;

import com.selmedex.mrhelper.R;
import com.selmedex.mrhelper.application.GlobalVars;
import com.selmedex.mrhelper.ui.common.BaseActivity;
import com.selmedex.mrhelper.ui.main.MainActivity;
import com.selmedex.mrhelper.user.CurrentUserManager;
import com.selmedex.mrhelper.user.UserInfo;

public class FlashActivity extends BaseActivity {

	private VideoView mVideoView;
	private AudioManager mAudioManager;
	private int currentVolume;
	private boolean isView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When true, the splash only closes at the end and MainActivity is not started.
		isView=getIntent().getBooleanExtra("view", false);
		// 全屏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_splash1);
		mVideoView = (VideoView) findViewById(R.id.videoView);
		mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		//获取当前媒体系统音量
		currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		// The video is addressed as a raw resource URI built from the package name and the
		// resource id.
		mVideoView
				.setVideoURI(Uri.parse("android.resource://"
						+ GlobalVars.getPackageInfo().applicationInfo.packageName
						+ "/raw/" + R.raw.splash2));
		mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
				System.out.println("播放完成");
				enterMainActivity();
			}
		});
		mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				System.out.println("播放出现错误");
				enterMainActivity();
				// Returning true marks the error as handled, so the player does not also call the
				// completion listener.
				return true;
			}
		});
		findViewById(R.id.btn_skip).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				enterMainActivity();
			}
		});
		((CheckBox) findViewById(R.id.btn_voice)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				//设置当前媒体系统音量
				if (isChecked) {
					//不播放视频的声音
					mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,0, 0);
				}else {
					//播放视频的声音
					mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
				}
			}
		});
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Playback starts in onStart, so it resumes when the activity comes back to the
		// foreground.
		mVideoView.start();
		//回到前台时，若已选择静音则重新静音
		if (((CheckBox) findViewById(R.id.btn_voice)).isChecked()) {
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		//离开时恢复媒体系统音量
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mVideoView.stopPlayback();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		JPushInterface.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
	}
	
	private void enterMainActivity() {
		// finish only schedules the close, so the volume restore and the optional launch below
		// still run.
		finish();
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
		if(!isView){
			Intent intent = new Intent(this, MainActivity.class);
			//设置启动角色
			UserInfo userInfo = CurrentUserManager.getCurrentUser();
			if (userInfo != null) {
				// The role extra is 0 for "student" and 1 for any other role type; with no current
				// user, no role is passed.
				intent.putExtra("role", userInfo.getRoleType().equals("student")?0:1);
			}
			startActivity(intent);
		}
	}
}
