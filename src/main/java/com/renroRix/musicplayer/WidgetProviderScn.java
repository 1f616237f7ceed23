/*
 * Builds the home-screen widget. Its play/pause, next and previous buttons start AudioPlayService
 * with the matching action, and a tap on the body opens MainActivity. onUpdate builds the same
 * RemoteViews for each widget id, with a literal title text and the default album image, and
 * pushes it through AppWidgetManager.
 */
package com.renroRix.musicplayer;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.bumptech.glide.request.target.AppWidgetTarget;
import com.renroRix.musicplayer.activities.MainActivity;

public class WidgetProviderScn extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        for (int id : appWidgetIds) {
            Intent intentService = new Intent(context, AudioPlayService.class);
            intentService.setAction("com.scn.play_pause");
            // The three service PendingIntents share request code 0 but differ by action, so each
            // button keeps its own intent instead of one replacing another.
            PendingIntent pendingIntentPlay = PendingIntent.getService(context, 0, intentService, 0);

            intentService = new Intent(context, AudioPlayService.class);
            intentService.setAction("com.scn.next");
            PendingIntent pendingIntentNext = PendingIntent.getService(context, 0, intentService, 0);

            intentService = new Intent(context, AudioPlayService.class);
            intentService.setAction("com.scn.previous");
            PendingIntent pendingIntentPrevious = PendingIntent.getService(context, 0, intentService, 0);

            Intent launcher = new Intent(context, MainActivity.class);
            PendingIntent pendingLauncher = PendingIntent.getActivity(context, 0, launcher, 0);

            RemoteViews widget = new RemoteViews(context.getPackageName(), R.layout.widget_view);
            widget.setOnClickPendingIntent(R.id.widget_button_play, pendingIntentPlay);
            widget.setOnClickPendingIntent(R.id.widget_button_next, pendingIntentNext);
            widget.setOnClickPendingIntent(R.id.widget_button_previous, pendingIntentPrevious);
            widget.setOnClickPendingIntent(R.id.widget_layout, pendingLauncher);
            widget.setTextViewText(R.id.widget_textView_track_title, "Title");
            // The target gets the whole id array, so every iteration's image load updates all
            // widgets. Glide loads asynchronously, so the image arrives after updateAppWidget
            // below.
            AppWidgetTarget target = new AppWidgetTarget(context, R.id.widget_imageView_album_art, widget, appWidgetIds);
            // override(300, 300) sets the bitmap size before it is sent inside the RemoteViews.
            GlideHelper.with(context).asBitmap().load(R.drawable.ic_album_white_48dp).override(300, 300).into(target);
            appWidgetManager.updateAppWidget(id, widget);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only defers to AppWidgetProvider, which dispatches update broadcasts to onUpdate.
        super.onReceive(context, intent);
    }


}
