/*
 * Turns a saved theme index into resources: the window background, the navigation drawer
 * background, and accent, toolbar color and theme resource ids. Every method splits the index the
 * same way. An index below the base array's length reads that array, and a larger one reads the
 * matching pro array at themeIndex - length - 1, so with a base length of 10, index 11 reads pro
 * entry 0. getResourceId returns 0 when an entry holds no resource.
 */
package com.renroRix.musicplayer;

import android.content.res.TypedArray;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.renroRix.musicplayer.activities.MainActivity;

public class ThemeUtils {
    private static final String TAG = "w";

    public static void applyWindowTheme(AppCompatActivity activity, int themeIndex) {
        // apply theme
        TypedArray typedArray = activity.getResources().obtainTypedArray(R.array.theme_array);
        // The length is saved before recycle because the else branch needs it after the base array
        // has gone back to the pool and can no longer be read.
        int length = typedArray.length();

        if (themeIndex < typedArray.length()) {
            activity.getWindow().getDecorView()
                    .setBackgroundResource(typedArray.getResourceId(themeIndex, 0));
            typedArray.recycle();
        } else {
            typedArray.recycle();
            TypedArray typedArrayPro = activity.getResources().obtainTypedArray(R.array.theme_pro_array);
            activity.getWindow().getDecorView()
                    .setBackgroundResource(typedArrayPro.getResourceId(themeIndex - length - 1, 0));
            typedArrayPro.recycle();
        }
    }



    /**
     * The activity must be a MainActivity, since the drawer view is reached through that cast; any
     * other activity throws ClassCastException.
     */
    public static void applyDrawerTheme(AppCompatActivity activity, int themeIndex) {
        // apply theme
        TypedArray typedArray = activity.getResources().obtainTypedArray(R.array.theme_drawer_back);
        int length = typedArray.length();
        Log.d(TAG, "setNavigationTheme: length "+length);
        if (themeIndex < typedArray.length()) {
            ((MainActivity)activity).getNavigationView()
                    .setBackgroundResource(typedArray.getResourceId(themeIndex, 0));
            typedArray.recycle();
        } else {
            typedArray.recycle();
            TypedArray proTypedArray = activity.getResources().obtainTypedArray(R.array.theme_pro_drawer);
            ((MainActivity)activity).getNavigationView()
                    .setBackgroundResource(proTypedArray.getResourceId(themeIndex - length - 1, 0));
            proTypedArray.recycle();
        }
    }

    /**
     * Returns an id for the caller to apply, unlike the two apply methods, which change the
     * activity's views themselves.
     */
    public static int getAccentThemeRes(AppCompatActivity activity, int themeIndex) {
        // look up accent resource
        TypedArray typedArray = activity.getResources().obtainTypedArray(R.array.theme_accent);
        int length = typedArray.length();
        int res;
        Log.d(TAG, "setNavigationTheme: length "+length);
        if (themeIndex < typedArray.length()) {
            res = typedArray.getResourceId(themeIndex, 0);
            typedArray.recycle();
        } else {
            typedArray.recycle();
            TypedArray proTypedArray = activity.getResources().obtainTypedArray(R.array.theme_pro_accent);
            res = proTypedArray.getResourceId(themeIndex - length - 1, 0);
            proTypedArray.recycle();
        }
        return res;
    }

    public static int getToolColorRes(AppCompatActivity activity, int themeIndex) {
        // look up toolbar color resource
        TypedArray typedArray = activity.getResources().obtainTypedArray(R.array.theme_tool_color);
        int length = typedArray.length();
        int res;
        Log.d(TAG, "setNavigationTheme: length "+length);
        if (themeIndex < typedArray.length()) {
            res = typedArray.getResourceId(themeIndex, 0);
            typedArray.recycle();
        } else {
            typedArray.recycle();
            TypedArray proTypedArray = activity.getResources().obtainTypedArray(R.array.theme_pro_tool_color);
            res = proTypedArray.getResourceId(themeIndex - length - 1, 0);
            proTypedArray.recycle();
        }
        return res;
    }

    /**
     * Reads the same two arrays as applyWindowTheme, so for a given index it returns the id that
     * method sets as the window background.
     */
    public static int getThemeRes(AppCompatActivity activity, int themeIndex) {
        // look up theme resource
        TypedArray typedArray = activity.getResources().obtainTypedArray(R.array.theme_array);
        int length = typedArray.length();
        int res;
        if (themeIndex < typedArray.length()) {
            res = typedArray.getResourceId(themeIndex, 0);
            typedArray.recycle();
        } else {
            typedArray.recycle();
            TypedArray proTypedArray = activity.getResources().obtainTypedArray(R.array.theme_pro_array);
            res = proTypedArray.getResourceId(themeIndex - length - 1, 0);
            proTypedArray.recycle();
        }
        return res;
    }
}
