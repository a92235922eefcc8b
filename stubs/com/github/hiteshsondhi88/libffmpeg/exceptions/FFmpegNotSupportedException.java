// Plain stand-in for FFmpeg for Android's FFmpegNotSupportedException.
package com.github.hiteshsondhi88.libffmpeg.exceptions;

public class FFmpegNotSupportedException extends Exception {
}
