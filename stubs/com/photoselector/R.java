// Plain stand-in for the photo selector library's R: the drawable the app uses, at the app's own id (com.selmedex.mrhelper.R.drawable.ic_launcher).
package com.photoselector;

public final class R {
	public static final class drawable {
		public static final int ic_launcher = 0x7f02014b;
	}
}
