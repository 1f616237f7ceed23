/*
 * Checks that media-button broadcasts reach RemoteClientReceiver and become start requests for
 * AudioPlayService with the matching action. Each press hands a new broadcast to a new receiver
 * and reads back the next service start Robolectric recorded, so one press is checked at a time.
 * The first test also checks that the manifest registers the receiver for ACTION_MEDIA_BUTTON.
 */
package com.renroRix.musicplayer;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RemoteClientReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Delivers a broadcast to a new receiver, as the system does, and returns the action of the service it started, or null. */
    private String press(String action, int keyAction, int keyCode) {
        Intent intent = new Intent(action);
        // A key code of 0 leaves the key event out, which is how a media-button broadcast without
        // one is sent.
        if (keyCode != 0)
            intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(keyAction, keyCode));
        // The receiver is called directly, not through sendBroadcast, so its reaction is recorded
        // before this method reads it.
        new RemoteClientReceiver().onReceive(app, intent);
        // Reading the next started service also removes it, so a null here means this press
        // started nothing.
        Intent started = shadowOf(app).getNextStartedService();
        if (started == null)
            return null;
        assertEquals(AudioPlayService.class.getName(), started.getComponent().getClassName());
        return started.getAction();
    }

    private String press(int keyAction, int keyCode) {
        return press(Intent.ACTION_MEDIA_BUTTON, keyAction, keyCode);
    }

    // Hook press plays/pauses, a second press within 500 ms skips, next/previous/play-pause keys map to the service actions.
    @Test
    public void mediaKeysStartServiceActions() {
        boolean declared = false;
        for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(new Intent(Intent.ACTION_MEDIA_BUTTON), 0))
            declared |= RemoteClientReceiver.class.getName().equals(info.activityInfo.name);
        assertTrue(declared);
        assertEquals("com.scn.play_pause", press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        // Releasing the key starts nothing; only ACTION_DOWN acts.
        assertNull(press(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
        // A second hook press straight after the first is taken as a double press and skips; since
        // each call uses a new receiver object, the time of the last press is kept beyond the
        // instance.
        assertEquals("com.scn.next", press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        assertEquals("com.scn.next", press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
        assertEquals("com.scn.previous", press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
        assertEquals("com.scn.play_pause", press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
    }

    // Other actions, a missing key event and other keys start nothing.
    @Test
    public void otherEventsIgnored() {
        // A next key sent under another action is ignored.
        assertNull(press(Intent.ACTION_SCREEN_ON, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
        assertNull(press(KeyEvent.ACTION_DOWN, 0));
        assertNull(press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
    }
}
