/*
 * Which app is in front.
 */
package com.fenverio.endoscope.utils;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class AppManager {

    /** The package of the app in the foreground, or "" when it cannot be told. */
    public static String getFrontAppPackage(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && process.pkgList != null && process.pkgList.length > 0) {
                    return process.pkgList[0];
                }
            }
        }
        return "";
    }
}
