// Plain stand-in for the appkefu customer-service SDK's KFAPIs: there is no customer-service server here, so Logout and startChat do nothing.
package com.appkefu.lib.interfaces;

import android.app.Activity;
import android.content.Context;

public class KFAPIs {
	public static void Logout(Context context) {
	}

	public static void startChat(Activity activity, String title) {
	}
}
