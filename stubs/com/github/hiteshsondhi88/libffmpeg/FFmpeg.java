// Small working replacement for FFmpeg for Android (whose bundled Android binary cannot run here): runs the same command with Debian's /usr/bin/ffmpeg and reports its output lines to the handler on the main thread.
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpeg {
	private static final String BINARY = "/usr/bin/ffmpeg";
	private static FFmpeg instance;
	private Process mProcess;

	public static FFmpeg getInstance(Context context) {
		if (instance == null) {
			instance = new FFmpeg();
		}
		return instance;
	}

	/** There is nothing to copy: the binary is there or the load fails. */
	public void loadBinary(LoadBinaryResponseHandler handler) throws FFmpegNotSupportedException {
		if (!new File(BINARY).canExecute()) {
			handler.onFailure();
		}
	}

	/**
	 * onStart comes at once; ffmpeg's (stderr) lines, one onProgress each, then onSuccess or onFailure with the whole
	 * output, and onFinish come on the main thread once the command has ended, so a handler may start the next one.
	 */
	public void execute(String[] cmd, final ExecuteBinaryResponseHandler handler) throws FFmpegCommandAlreadyRunningException {
		if (mProcess != null && mProcess.isAlive()) {
			throw new FFmpegCommandAlreadyRunningException("FFmpeg command is already running, you are only allowed to run single command at a time");
		}
		handler.onStart();
		final Handler main = new Handler(Looper.getMainLooper());
		List<String> args = new ArrayList<String>();
		args.add(BINARY);
		args.addAll(Arrays.asList(cmd));
		final Process process;
		try {
			process = mProcess = new ProcessBuilder(args).redirectErrorStream(true).start();
			process.getOutputStream().close();
		} catch (final Exception e) {
			main.post(new Runnable() {
				@Override
				public void run() {
					handler.onFailure(e.toString());
					handler.onFinish();
				}
			});
			return;
		}
		new Thread() {
			@Override
			public void run() {
				final List<String> lines = new ArrayList<String>();
				final StringBuilder output = new StringBuilder();
				boolean ok = false;
				try {
					BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
					String line;
					while ((line = reader.readLine()) != null) {
						lines.add(line);
						output.append(line).append('\n');
					}
					ok = process.waitFor() == 0;
				} catch (Exception e) {
					output.append(e);
				}
				final boolean success = ok;
				main.post(new Runnable() {
					@Override
					public void run() {
						for (String line : lines) {
							handler.onProgress(line);
						}
						if (success) {
							handler.onSuccess(output.toString());
						} else {
							handler.onFailure(output.toString());
						}
						handler.onFinish();
					}
				});
			}
		}.start();
	}
}
