/*
 * Checks WidgetProviderScn's home-screen widget: its buttons start AudioPlayService with the
 * playback actions, its body opens MainActivity, and the service pushes the playing title to it. A
 * placed widget is created through ShadowAppWidgetManager and its inflated view is tapped. The
 * WidgetHost shadow captures the RemoteViews sent for the whole provider, so the title can be read
 * from them.
 */
package com.renroRix.musicplayer;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.renroRix.musicplayer.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetProviderScnTest.WidgetHost.class)
public class WidgetProviderScnTest {

    /** The home screen's part that Robolectric lacks: it keeps the views last sent for the whole provider. */
    @Implements(AppWidgetManager.class)
    public static class WidgetHost extends ShadowAppWidgetManager {
        /**
         * Static so tests read it without reaching the shadow instance; setUp clears it so views
         * from an earlier test are never read.
         */
        static RemoteViews providerViews;

        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Only the last views are kept; each update replaces the one before.
            providerViews = views;
        }
    }

    private TestLibrary lib;
    private View widget;

    @Before
    public void setUp() throws Exception {
        lib = new TestLibrary();
        WidgetHost.providerViews = null;
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(lib.app));
        // createWidget places a widget with the widget_view layout, and getViewFor gives the view
        // the tests tap on.
        widget = widgets.getViewFor(widgets.createWidget(WidgetProviderScn.class, R.layout.widget_view));
        // Lets the provider's posted work finish before any tap.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent tap(int id) {
        // Clicking fires the button's pending intent; the idle lets it complete before the started
        // service is read.
        widget.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(lib.app).getNextStartedService();
    }

    private String providerTitle() {
        // Applies the captured views to a new parent and reads the title from the result; fails
        // with a NullPointerException if no provider-wide update was sent.
        View view = WidgetHost.providerViews.apply(lib.app, new FrameLayout(lib.app));
        return ((TextView) view.findViewById(R.id.widget_textView_track_title)).getText().toString();
    }

    // The widget's buttons start the service with the play/pause, next and previous actions; the body opens the app.
    @Test
    public void buttonsStartServiceActions() {
        String[] actions = {"com.scn.play_pause", "com.scn.next", "com.scn.previous"};
        int[] buttons = {R.id.widget_button_play, R.id.widget_button_next, R.id.widget_button_previous};
        // The arrays are read in parallel: the button at index i must start the action at index i.
        for (int i = 0; i < buttons.length; i++) {
            Intent started = tap(buttons[i]);
            assertEquals(actions[i], started.getAction());
            assertEquals(AudioPlayService.class.getName(), started.getComponent().getClassName());
        }
        // The body's click opens the main activity instead of starting the service.
        widget.findViewById(R.id.widget_layout).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(lib.app).getNextStartedActivity().getComponent().getClassName());
    }

    // The service sends the playing song's title to the placed widgets when the song changes.
    @Test
    public void serviceUpdatesTitle() {
        // reset returns the player to MediaPlayer's idle state, where it accepts a new data source
        // for playSongAt.
        lib.service.getMediaPlayer().reset();
        // Index 2 of the queue is River Song, so the provider views show it as soon as it starts.
        lib.service.playSongAt(2);
        assertEquals("River Song", providerTitle());
        // Robolectric only records service starts, so the pending start request is handed to
        // onStartCommand by hand, which also clears it before the tap.
        lib.service.onStartCommand(shadowOf(lib.app).getNextStartedService(), 0, 1);
        // Next from the last entry, index 2, wraps to index 0, Morning Light.
        lib.service.onStartCommand(tap(R.id.widget_button_next), 0, 1);
        assertEquals("Morning Light", providerTitle());
    }
}
