/*
 * Reports whether a package with the given name is installed, by asking the PackageManager for its
 * info and treating NameNotFoundException as not installed.
 */
package com.renroRix.musicplayer;

import android.content.Context;
import android.content.pm.PackageManager;

public class PackageUtils {

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
