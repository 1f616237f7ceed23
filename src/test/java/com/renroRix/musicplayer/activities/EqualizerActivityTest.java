/*
 * Robolectric tests of EqualizerActivity, which write the equalizer, bass-boost and virtualizer
 * settings to the default SharedPreferences and apply them to the bound AudioPlayService. The
 * first test changes controls one at a time and checks both the stored keys and the service's
 * effect objects, then builds a second service to show the stored values are read back. The second
 * test writes preferences before the activity opens and checks they are shown and applied on
 * connect, and that a drag below a band clamps to 0.
 */
package com.renroRix.musicplayer.activities;

import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.renroRix.musicplayer.AudioPlayService;
import com.renroRix.musicplayer.R;
import com.renroRix.musicplayer.TestLibrary;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EqualizerActivityTest {

    private TestLibrary lib;
    /**
     * The same default preferences the service reads, so tests can both seed and inspect them.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        lib = new TestLibrary();
        prefs = PreferenceManager.getDefaultSharedPreferences(lib.app);
    }

    /**
     * Idling the main looper after setup runs posted work, including the service connection the
     * assertions depend on.
     */
    private EqualizerActivity open() {
        EqualizerActivity activity = Robolectric.buildActivity(EqualizerActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Sends down, move and up at one point and one instant; the level comes from y (0 stores 31
     * and twice the height stores 0), while x only needs to fall inside the bar.
     */
    private static void drag(View bar, float y) {
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 5, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, y, 0));
    }

    // The switches and levels go to the preferences the service reads and to the bound service's effects.
    @Test
    public void switchesAndLevelsReachPreferencesAndService() {
        EqualizerActivity activity = open();
        AudioPlayService service = lib.service;
        View band = activity.findViewById(R.id.seekbar_230hz);
        // A zero height would leave the drag with no range to map y onto.
        assertTrue(band.getHeight() > 0);
        drag(band, 0);
        // A touch at the top edge stores 31 under the band's key.
        assertEquals(31, prefs.getInt("SEEKBAR_230HZ", -1));
        // The equalizer switch is still off, so the service holds no equalizer even though a level
        // was stored.
        assertNull(service.getEqualizer());

        activity.findViewById(R.id.equalizer_switch).performClick();
        assertTrue(prefs.getBoolean("EQUALIZER_SWITCH", false));
        // Switching on also stores the untouched 60 Hz band at 16.
        assertEquals(16, prefs.getInt("SEEKBAR_60HZ", -1));
        assertTrue(service.getEqualizer().getEnabled());

        activity.findViewById(R.id.bass_switch).performClick();
        ((SeekBar) activity.findViewById(R.id.bass_seekbar)).setProgress(600);
        activity.findViewById(R.id.virtualizer_switch).performClick();
        ((SeekBar) activity.findViewById(R.id.virtualizer_seekbar)).setProgress(300);
        assertTrue(prefs.getBoolean("BASS_BOOST_SWITCH", false));
        assertEquals(600, prefs.getInt("BASS_SEEK_POSITION", -1));
        assertTrue(prefs.getBoolean("VIRTUALIZER_SWITCH", false));
        assertEquals(300, prefs.getInt("VIRTUALIZER_SEEK_POSITION", -1));
        assertTrue(service.getBassBoost().getEnabled());
        assertEquals(600, service.getBassBoost().getRoundedStrength());
        assertEquals(300, service.getVirtualizer().getRoundedStrength());

        // Switching off removes the equalizer object from the service instead of only disabling
        // it.
        activity.findViewById(R.id.equalizer_switch).performClick();
        assertFalse(prefs.getBoolean("EQUALIZER_SWITCH", true));
        assertNull(service.getEqualizer());

        // A new service reads the stored effects.
        AudioPlayService fresh = Host.createPlayService(lib.app);
        assertNull(fresh.getEqualizer());
        assertEquals(600, fresh.getBassBoost().getRoundedStrength());
        assertEquals(300, fresh.getVirtualizer().getRoundedStrength());
    }

    // Switches stored on are shown and applied once the service connects; a drag below a band's bottom stores step 0.
    @Test
    public void storedSwitchesApplyOnConnectAndDragsClamp() {
        // apply() happens before the activity opens, so these values are already present when it
        // reads them.
        prefs.edit().putBoolean("EQUALIZER_SWITCH", true).putInt("SEEKBAR_14KHZ", 20)
                .putBoolean("BASS_BOOST_SWITCH", true).putInt("BASS_SEEK_POSITION", 450).apply();
        EqualizerActivity activity = open();
        assertTrue(((android.widget.Checkable) activity.findViewById(R.id.equalizer_switch)).isChecked());
        assertEquals(20, ((SeekBar) activity.findViewById(R.id.seekbar_14khz)).getProgress());
        assertTrue(lib.service.getEqualizer().getEnabled());
        assertEquals(450, lib.service.getBassBoost().getRoundedStrength());
        // The virtualizer switch was never stored, so the service has no virtualizer at all.
        assertNull(lib.service.getVirtualizer());

        View band = activity.findViewById(R.id.seekbar_14khz);
        // Twice the height is below the bar's bottom; the stored value and the bar both stay at 0
        // instead of going negative.
        drag(band, band.getHeight() * 2);
        assertEquals(0, prefs.getInt("SEEKBAR_14KHZ", -1));
        assertEquals(0, ((SeekBar) band).getProgress());
    }
}
