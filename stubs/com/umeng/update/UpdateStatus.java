// Plain stand-in for Umeng's update service: the status codes of an update check.
package com.umeng.update;

public class UpdateStatus {
	public static final int No = 1;
	public static final int Timeout = 3;
}
