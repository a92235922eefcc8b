// Plain stand-in for FFmpeg for Android's LoadBinaryResponseHandler (callback of FFmpeg.loadBinary).
package com.github.hiteshsondhi88.libffmpeg;

public class LoadBinaryResponseHandler {
	public void onFailure() {
	}
}
