/*
 * Stand-in for the app's store version lookup (the app store is outside this host): the latest version
 * is the "and_version_info" value of the local settings, read through the Remote Config stand-in
 * (src/main/resources/remote_config.properties).
 */
package com.fensavio.utils;

import com.fensavio.remoteconfig.constant.RemoteConfigConstant;
import com.fensavio.remoteconfig.util.RemoteConfigUtil;

public class MarketVersionChecker {

    public String getMarketVersion(String packageName) {
        return RemoteConfigUtil.getConfigValue(RemoteConfigConstant.VERSION_INFO);
    }
}
