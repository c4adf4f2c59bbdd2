/*
 * Builds a slash-separated User-Agent string from a fixed prefix, the app's version name and code,
 * the Android release, the device model and the app id.
 */
package com.fenverio.endoscope.utils;

import android.os.Build;

import com.fenverio.endoscope.AppContext;

/**
 * 请求参数组装类
 * 
 */
public class ApiClientHelper {
    /**
     * 用户代理
     * @param appContext
     * @return
     */
    public static String getUserAgent(AppContext appContext) {
        StringBuilder ua = new StringBuilder("OSChina.NET");
        // The char '/' plus a String concatenates, so versionName "2.1" and versionCode 15 append
        // "/2.1_15".
        ua.append('/' + appContext.getPackageInfo().versionName + '_'
                + appContext.getPackageInfo().versionCode);// app版本信息
        ua.append("/Android");// 系统平台

        ua.append("/" + Build.VERSION.RELEASE);// 手机系统版本

        ua.append("/" + Build.MODEL);// 手机型号
        ua.append("/" + appContext.getAppId());// 客户端唯一标识
        return ua.toString();
    }
}
