/*
 * Stand-in for the app's Firebase Remote Config reader (Firebase Remote Config is not served): the values
 * come from the local settings file remote_config.properties on the class path (see README, "Stand-ins").
 */
package com.fensavio.remoteconfig.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class RemoteConfigUtil {
    private static Properties values;

    public static synchronized String getConfigValue(String key) {
        if (values == null) {
            values = new Properties();
            try (InputStream in = RemoteConfigUtil.class.getResourceAsStream("/remote_config.properties")) {
                if (in != null) {
                    values.load(in);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return values.getProperty(key);
    }
}
