/*
 * Builds a plain-text block describing the device, the Android release and the app version, to
 * append to feedback.
 */
package com.renroRix.musicplayer;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Describes the device and the app for the foot of the feedback mail.
 */
public class DeviceInfo {

    /**
     * One "name: value" line each for the device, the Android version and the app version. The app
     * line is left out when the package manager does not know this package.
     */
    public static String getDeviceInfo(Context context) {
        StringBuilder info = new StringBuilder();
        info.append("Device: ").append(Build.MANUFACTURER).append(" ").append(Build.MODEL).append("\n");
        info.append("Android: ").append(Build.VERSION.RELEASE)
                .append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");
        // Example: on API 26 the second line reads "Android: 8.0.0 (API 26)"; if the package
        // lookup fails, the stack trace is printed and only the first two lines are returned.
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            info.append("App: ").append(packageInfo.versionName)
                    .append(" (").append(packageInfo.versionCode).append(")\n");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return info.toString();
    }
}
