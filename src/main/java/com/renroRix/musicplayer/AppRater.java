/*
 * Decides on each call whether to ask the user to rate the app, keeping a launch counter, the time
 * of the first counted launch and an opt-out flag in the private "apprater" preferences.
 * maybeShowRatePrompt is meant to run once per launch; once both thresholds are met, it hands its
 * still-open editor to showRateDialog so the dialog buttons write to the same preferences. "Rate
 * now" sets the opt-out flag and opens the store page, while "Remind later" zeroes the counter and
 * the first-launch time so counting starts over.
 */
package com.renroRix.musicplayer;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

public class AppRater {

    public static void maybeShowRatePrompt(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);

        if (prefs.getBoolean("dontshowagain", false)) {
            //do not show if the user asked not to be prompted again
            return;
        }

        final SharedPreferences.Editor editor = prefs.edit();

        //increment launch count
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launch_count);

        //Get date of first launch
        Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
        // Zero means no first launch is recorded yet, including right after "Remind later" reset
        // it, so this call's time becomes the start of the one-day wait.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
        }

        // Both conditions must hold: the 14th launch within the first day shows nothing, while the
        // 15th launch 25 hours after the first shows the dialog. Because the dialog cannot be
        // cancelled, it keeps appearing on each later launch until one of its buttons resets or
        // disables it.
        if (launch_count >= 14 && System.currentTimeMillis() >= date_firstLaunch + 24 * 60 * 60 * 1000 /*1 day*/) {
            showRateDialog(context, editor);
        }

        // show() returns without waiting for a button, so this apply stores the counter and
        // first-launch time before either button handler runs.
        editor.apply();
    }

    public static void showRateDialog(final Context mContext, final SharedPreferences.Editor editor) {
        new AlertDialog.Builder(mContext)
                .setMessage("If you enjoy using Music player, please take a moment to rate it. Thanks for your support!")
                .setIcon(R.mipmap.ic_launcher)
                .setTitle("Rate Music player")
                .setPositiveButton("Rate now", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (editor != null) {
                            editor.putBoolean("dontshowagain", true);
                            editor.commit();
                        }

                        try {
                            mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=APP_PACKAGE_ID")));
                        } catch (ActivityNotFoundException e) {

                            //Open the google play website.
                            mContext.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id=APP_PACKAGE_ID")));

                        }

                        dialog.dismiss();
                    }
                })
                .setNeutralButton("Remind later", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        if (editor != null) {
                            editor.putLong("date_firstlaunch", 0);
                            editor.putLong("launch_count", 0);
                            editor.apply();

                        }
                    }
                })
                .setCancelable(false)
                .create()
                .show();
    }
}
