package com.rennoren.im.audio;

import android.media.MediaPlayer;
import android.media.MediaRecorder;

import com.rennoren.im.IMSDK;
import com.rennoren.im.utils.file.ResourceFileManager;

import java.io.File;
import java.io.FileInputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 录音 播放工具类  单例实现
 * 录音：AudioRecorder.getInstance().startRecord();
 *      AudioRecorder.getInstance().stopRecord();
 * 播放：AudioRecorder.getInstance().PlayRecord();
 *      AudioRecorder.getInstance().stopPlayRecord();
 *
 */
public class AudioRecorder {
	
	private static AudioRecorder instance;
	private AudioRecorder(){}
	public static AudioRecorder getInstance(){
		if(instance == null){
			instance = new AudioRecorder();
		}
		return instance;
	}
	

	//--录音相关---------------
	private MediaRecorder mRecorder;
	private File mCurrFile;
	private boolean mIsRecording;
	private  long mStartTime = -1;
	private OnPlayTimeHandler mOnPlayTimeHandler;
	/**
	 * Shared by the recording and playback ticks.
	 */
	private Timer mTimer;
	
	/**
	 * 开始录音
	 * 
	 * @param onPlayTimeHandler
	 *            已录制时长回调
	 */
	public void startRecord(OnPlayTimeHandler onPlayTimeHandler) {

		// A call while already recording is ignored, including its handler.
		if (!mIsRecording) {
			mIsRecording = true;
			mOnPlayTimeHandler = onPlayTimeHandler;

			mStartTime = System.currentTimeMillis();

			// 开始录音
			mRecorder = new MediaRecorder();
			// 设置录音来源 ：麦克
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			// 设置输出格式
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.RAW_AMR);
			// 设置编码格式
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			// 设置录音文件
			String user_id = IMSDK.getCurrentUser().getUid();
			// Output goes to <user audio dir>/<current millis>.amr in AMR narrowband.
			mCurrFile = new File(ResourceFileManager.getUserAudioDir(user_id)+ "/" +String.valueOf(System.currentTimeMillis())+".amr");

			mRecorder.setOutputFile(mCurrFile.getAbsolutePath());

			try {
				// 开始录音
				mRecorder.prepare();
				mRecorder.start();

				mTimer = new Timer();
				// 定时推送已录制时长
				mTimer.schedule(new TimerTask() {
					public void run() {
						if (mRecorder != null) {
							if (mOnPlayTimeHandler != null) {
								mOnPlayTimeHandler.onPlayTime((int) (Math
										.round(System.currentTimeMillis()
												- mStartTime) / 1000.0));
							}
						}
					}
				}, 1000, 1000);
			} catch (Exception e) {
				e.printStackTrace();
				// 录音未能开始：不再处于录音状态，以后的录音不被忽略
				mIsRecording = false;
				try {
					mRecorder.release();
					mRecorder = null;
				} catch (Throwable e1) {
					e1.printStackTrace();
				}

			}

		}

	}

	/**
	 * 关闭录音
	 */
	public AudioRecordItem stopRecord() {
		// Never null: without a recording the item has no file, so callers send nothing.
		AudioRecordItem item = new AudioRecordItem();
		if (mIsRecording) {
			mTimer.cancel();

			mIsRecording = false;

			// 录制时长1s以下，删除录音文件
			if (System.currentTimeMillis() - mStartTime < 1000) {
				// 删除文件
				if (mCurrFile.exists()) {
					mCurrFile.delete();
				}
				mCurrFile = null;
			}

			try {
				// 关闭声音录制
				mRecorder.stop();
				// 释放资源
				mRecorder.release();
				mRecorder = null;
			} catch (Exception e) {
				// 停止失败时（如录音过短）仍释放资源
				mRecorder.release();
				mRecorder = null;
			}

			File file = mCurrFile;
			mCurrFile = null;
			item = new AudioRecordItem();
			item.setFile(file);
			// Truncated to whole seconds, so 1999 ms gives 1.
			item.setTimeLengthInSec((int)((System.currentTimeMillis() - mStartTime) / 1000));
			mStartTime = 0;
		}
		
		return item;
	}

	
	
	// --播放相关--------------------------
	private String mPlayingFilePath;
	private boolean mIsPlaying;
	private MediaPlayer mPlayer;
	private OnPlayEndHandler mOnPlayEndHandler;
	
	/**
	 * 播放录制 
	 * @param filepath 文件路径
	 * @param onPlayEndHandler 播放结束回调
	 * @param onPlayTimeHandler 已播放时长回调
	 */
	public void PlayRecord(String filepath,final OnPlayEndHandler onPlayEndHandler,OnPlayTimeHandler onPlayTimeHandler){
		
		// Ignored while playing or with a null path. A missing file just resets the flag, without
		// calling the end handler.
		if (!mIsPlaying && filepath != null) {
			mIsPlaying = true;

			mPlayingFilePath = filepath;
			mOnPlayEndHandler = onPlayEndHandler;
			mOnPlayTimeHandler = onPlayTimeHandler;

			//  播放录音
			final File audioFile = new File(filepath);

			if (!audioFile.exists()) {
				// 文件不存在
				mIsPlaying = false;
			} else {
				mPlayer = new MediaPlayer();
				try {
					// The player keeps its own copy of the descriptor, so the stream is closed as
					// soon as setDataSource returns.
					final FileInputStream fis = new FileInputStream(audioFile);
					mPlayer.setDataSource(fis.getFD());
					fis.close();
					mPlayer.prepare();
					mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

						@Override
						public void onCompletion(MediaPlayer mp) {

							// stopPlayRecord calls the end handler and clears the field, so the
							// check below finds null and the handler fires only once.
							stopPlayRecord();

							if (mOnPlayEndHandler != null) {
								mOnPlayEndHandler.onPlayEnd();
							}

						}
					});

					new Thread(new Runnable() {
						public void run() {
							mPlayer.start();
						}
					}).start();

					
					mTimer = new Timer();
					
					// 定时推送已播放时长
					mTimer.schedule(new TimerTask() {
						public void run() {
							if (mPlayer != null) {
								// The position is rounded to the nearest second, so 2600 ms
								// reports 3.
								if (mOnPlayTimeHandler != null) {
									mOnPlayTimeHandler.onPlayTime((int) Math
											.round(mPlayer.getCurrentPosition() / 1000.0));
								}
							}
						}
					}, 1000, 1000);

				} catch (Exception e) {
					e.printStackTrace();
					// 播放失败：释放播放器，之后的播放不再被忽略
					mPlayer.release();
					mPlayer = null;
					mIsPlaying = false;

					if (mOnPlayEndHandler != null) {
						mOnPlayEndHandler.onPlayEnd();
					}

				}

			}
		}
	}
	

	/**
	 * 停止录音播放
	 */
	public void stopPlayRecord() {
		// Also calls onPlayEnd, so a manual stop notifies listeners the same way completion does.
		if (mIsPlaying) {
			mPlayingFilePath = null;

			if (mOnPlayEndHandler != null) {
				mOnPlayEndHandler.onPlayEnd();
			}

			if (mTimer != null) {
				mTimer.cancel();
			}
			mPlayer.stop();

			mPlayer.release();
			mPlayer = null;
			mIsPlaying = false;

			mOnPlayEndHandler = null;

		}

	}
	
	public interface OnPlayEndHandler {
		public void onPlayEnd();
	}
	
	public interface OnPlayTimeHandler {
		public void onPlayTime(int timelength);
	}

	
	public String getPlayingFilePath() {
		return mPlayingFilePath;
	}
	
	
	
}
