// Plain stand-in for Umeng social share's UMServiceFactory (gives the share controller).
package com.umeng.socialize.controller;

public class UMServiceFactory {
	public static UMSocialService getUMSocialService(String descriptor) {
		return new UMSocialService();
	}
}
