/*
 * Reads app settings from the configuration GlobalVars holds, loaded once at class initialisation;
 * a missing server URL yields "".
 */
package com.selmedex.mrhelper.application;

import java.util.Properties;

public class PropertiesUtil {

    private static Properties sProps;

    static {
        sProps = GlobalVars.getAppConfiguration();
    }

    public static String getAppServerUrl() {
        return sProps.getProperty("appserver.url", "");
    }
}
