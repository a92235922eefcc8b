package cordova;

/**
 * 本地页面映射: the app's pages under assets/www, by name. Callers append their own query.
 */
public final class UrlDictMapping {
	private static final String LOCAL_ROOT = "file:///android_asset/www/";

	public static String getLocalHtml(String name) {
		return LOCAL_ROOT + name + ".html";
	}
}
