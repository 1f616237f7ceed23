/*
 * Settings screen for the three audio effects of the playback service. onCreate shows the stored
 * switch and slider values, then attaches listeners. While resumed, the activity binds
 * AudioPlayService and, once connected, creates any effect whose switch is on. Each toggle or
 * slider move writes its preference and, when bound, creates, updates or releases the matching
 * effect on the service's MediaPlayer session. Effects made here are handed to the service's
 * setters, so both sides share one instance of each.
 */
package com.renroRix.musicplayer.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import com.renroRix.musicplayer.AudioPlayService;
import com.renroRix.musicplayer.R;
import com.renroRix.musicplayer.ThemeUtils;
import com.renroRix.musicplayer.VerticalSeekBar;

/**
 * Equalizer, bass boost and virtualizer settings. Every change is saved to the preferences that
 * AudioPlayService reads when it is created, and applied at once to the bound service's effects.
 * Bands are stored as steps 0..31 with 16 flat; the strengths as 0..1000.
 */
public class EqualizerActivity extends AppCompatActivity
        implements CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Preference keys for the five band sliders, index-aligned with BAND_FREQUENCIES and
     * bandSeekBars.
     */
    private static final String[] BAND_KEYS = {"SEEKBAR_60HZ", "SEEKBAR_230HZ", "SEEKBAR_910HZ",
            "SEEKBAR_3_6KHZ", "SEEKBAR_14KHZ"};
    // Centre frequencies in milliHertz, as Equalizer.getBand takes them.
    private static final int[] BAND_FREQUENCIES = {60000, 230000, 910000, 3600000, 14000000};

    /**
     * Non-null only between onServiceConnected and onPause; every effect call checks it first.
     */
    private AudioPlayService playService;
    private SharedPreferences preferences;

    private SwitchCompat equalizerSwitch, bassSwitch, virtualizerSwitch;
    private VerticalSeekBar[] bandSeekBars;
    private SeekBar bassSeekBar, virtualizerSeekBar;

    /**
     * Bound in onResume and unbound in onPause, so the service is only reached while this screen
     * is in front.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AudioPlayService.LocalBinder binder = (AudioPlayService.LocalBinder) service;
            // The cast holds because the service's binder is its LocalBinder, so the service is
            // reached in-process.
            playService = binder.getService();
            // Switches turned on while unbound take effect now.
            if (equalizerSwitch.isChecked()) enableEqualizer(true);
            if (bassSwitch.isChecked()) enableBassBoost(true);
            if (virtualizerSwitch.isChecked()) enableVirtualizer(true);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.equalizer_screen);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        MainActivity.themeIndex = preferences.getInt("theme_index", 0);
        ThemeUtils.applyWindowTheme(this, MainActivity.themeIndex);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.menu_equalizer));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        equalizerSwitch = (SwitchCompat) findViewById(R.id.equalizer_switch);
        bassSwitch = (SwitchCompat) findViewById(R.id.bass_switch);
        virtualizerSwitch = (SwitchCompat) findViewById(R.id.virtualizer_switch);
        bandSeekBars = new VerticalSeekBar[]{
                (VerticalSeekBar) findViewById(R.id.seekbar_60hz),
                (VerticalSeekBar) findViewById(R.id.seekbar_230hz),
                (VerticalSeekBar) findViewById(R.id.seekbar_910hz),
                (VerticalSeekBar) findViewById(R.id.seekbar_3_6khz),
                (VerticalSeekBar) findViewById(R.id.seekbar_14khz)};
        bassSeekBar = (SeekBar) findViewById(R.id.bass_seekbar);
        virtualizerSeekBar = (SeekBar) findViewById(R.id.virtualizer_seekbar);

        // Stored values are shown before the listeners are set, so showing them writes nothing.
        equalizerSwitch.setChecked(preferences.getBoolean("EQUALIZER_SWITCH", false));
        bassSwitch.setChecked(preferences.getBoolean("BASS_BOOST_SWITCH", false));
        virtualizerSwitch.setChecked(preferences.getBoolean("VIRTUALIZER_SWITCH", false));
        for (int i = 0; i < bandSeekBars.length; i++) {
            // The maximum is set before the progress so a stored step stays within 0..31; a
            // missing key gives 16, the flat step.
            bandSeekBars[i].setMax(31);
            bandSeekBars[i].setProgress(preferences.getInt(BAND_KEYS[i], 16));
            bandSeekBars[i].setOnSeekBarChangeListener(this);
        }
        // Raising the maximum first keeps a stored strength such as 800 from being clamped to the
        // SeekBar default maximum of 100.
        bassSeekBar.setMax(1000);
        bassSeekBar.setProgress(preferences.getInt("BASS_SEEK_POSITION", 0));
        virtualizerSeekBar.setMax(1000);
        virtualizerSeekBar.setProgress(preferences.getInt("VIRTUALIZER_SEEK_POSITION", 0));

        equalizerSwitch.setOnCheckedChangeListener(this);
        bassSwitch.setOnCheckedChangeListener(this);
        virtualizerSwitch.setOnCheckedChangeListener(this);
        bassSeekBar.setOnSeekBarChangeListener(this);
        virtualizerSeekBar.setOnSeekBarChangeListener(this);
    }

    @Override
    protected void onResume() {
        // Binding happens before super.onResume; the null check avoids a second bind while already
        // connected.
        if (playService == null) {
            bindService(new Intent(this, AudioPlayService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        // The reference is dropped at once, so no effect call reaches a service this screen no
        // longer holds.
        if (playService != null) {
            unbindService(serviceConnection);
            playService = null;
        }
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow simply closes the screen.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.equalizer_switch:
                // The bands are saved with the switch, so the service reads the levels shown here
                // and not its own default.
                SharedPreferences.Editor editor = preferences.edit().putBoolean("EQUALIZER_SWITCH", isChecked);
                for (int i = 0; i < bandSeekBars.length; i++) {
                    editor.putInt(BAND_KEYS[i], bandSeekBars[i].getProgress());
                }
                // One apply writes the switch and all five bands together.
                editor.apply();
                enableEqualizer(isChecked);
                break;
            case R.id.bass_switch:
                // Only the switch is written here; the strength is saved by its slider.
                preferences.edit().putBoolean("BASS_BOOST_SWITCH", isChecked).apply();
                enableBassBoost(isChecked);
                break;
            case R.id.virtualizer_switch:
                preferences.edit().putBoolean("VIRTUALIZER_SWITCH", isChecked).apply();
                enableVirtualizer(isChecked);
                break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Every change is saved, including ones set from code, because fromUser is not consulted.
        if (seekBar == bassSeekBar) {
            preferences.edit().putInt("BASS_SEEK_POSITION", progress).apply();
            if (playService != null && playService.getBassBoost() != null) {
                // Example: progress 650 becomes strength 650 on BassBoost's 0..1000 scale.
                setBassStrength(playService.getBassBoost(), progress);
            }
            return;
        }
        if (seekBar == virtualizerSeekBar) {
            preferences.edit().putInt("VIRTUALIZER_SEEK_POSITION", progress).apply();
            if (playService != null && playService.getVirtualizer() != null) {
                setVirtualizerStrength(playService.getVirtualizer(), progress);
            }
            return;
        }
        // Band bars are matched by identity, so the index links each bar to its key and its
        // frequency.
        for (int i = 0; i < bandSeekBars.length; i++) {
            if (seekBar == bandSeekBars[i]) {
                // VerticalSeekBar reports its stored progress, which it keeps within 0..31.
                int step = Math.max(0, Math.min(31, progress));
                preferences.edit().putInt(BAND_KEYS[i], step).apply();
                if (playService != null && playService.getEqualizer() != null) {
                    // Example: dragging the 910HZ bar to step 20 saves 20 under SEEKBAR_910HZ and
                    // passes 20 with 910000 to the service.
                    playService.setEqualizerBand(step, BAND_FREQUENCIES[i]);
                }
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Creates the equalizer on the service's audio session when switched on, as the service does
     * at creation, and releases it when switched off. Does nothing while unbound.
     */
    private void enableEqualizer(boolean enable) {
        // With no service there is no session to attach to; onServiceConnected rereads the
        // switches and applies them on the next connection.
        if (playService == null) return;
        try {
            if (enable) {
                // An existing equalizer is reused, so switching on twice never creates a second
                // effect on the session.
                if (playService.getEqualizer() == null) {
                    // Priority 0 on the player's session ID; the constructor throws a
                    // RuntimeException subclass when the effect is unavailable, which the catch
                    // below handles.
                    Equalizer equalizer = new Equalizer(0, playService.getMediaPlayer().getAudioSessionId());
                    equalizer.setEnabled(true);
                    playService.setEqualizer(equalizer);
                }
                // All five bands are pushed, so levels saved while unbound take effect now.
                for (int i = 0; i < bandSeekBars.length; i++) {
                    playService.setEqualizerBand(bandSeekBars[i].getProgress(), BAND_FREQUENCIES[i]);
                }
            } else if (playService.getEqualizer() != null) {
                // Disabled before release, then cleared on the service so a later enable creates a
                // fresh effect.
                playService.getEqualizer().setEnabled(false);
                playService.getEqualizer().release();
                playService.setEqualizer(null);
            }
        } catch (RuntimeException e) {
            // The effect is not supported on this device or session.
            e.printStackTrace();
        }
    }

    /**
     * Same pattern as enableEqualizer: reuse or create the effect on the session, then apply the
     * slider's strength; switching off releases the effect and clears the service's reference.
     */
    private void enableBassBoost(boolean enable) {
        if (playService == null) return;
        try {
            if (enable) {
                if (playService.getBassBoost() == null) {
                    BassBoost bassBoost = new BassBoost(0, playService.getMediaPlayer().getAudioSessionId());
                    bassBoost.setEnabled(true);
                    playService.setBassBoost(bassBoost);
                }
                setBassStrength(playService.getBassBoost(), bassSeekBar.getProgress());
            } else if (playService.getBassBoost() != null) {
                playService.getBassBoost().setEnabled(false);
                playService.getBassBoost().release();
                playService.setBassBoost(null);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirror of enableBassBoost for the Virtualizer, with the strength taken from
     * virtualizerSeekBar.
     */
    private void enableVirtualizer(boolean enable) {
        if (playService == null) return;
        try {
            if (enable) {
                if (playService.getVirtualizer() == null) {
                    Virtualizer virtualizer = new Virtualizer(0, playService.getMediaPlayer().getAudioSessionId());
                    virtualizer.setEnabled(true);
                    playService.setVirtualizer(virtualizer);
                }
                setVirtualizerStrength(playService.getVirtualizer(), virtualizerSeekBar.getProgress());
            } else if (playService.getVirtualizer() != null) {
                playService.getVirtualizer().setEnabled(false);
                playService.getVirtualizer().release();
                playService.setVirtualizer(null);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    private void setBassStrength(BassBoost bassBoost, int strength) {
        try {
            // The cast loses nothing because the slider's maximum is 1000, well within short
            // range.
            bassBoost.setStrength((short) strength);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    private void setVirtualizerStrength(Virtualizer virtualizer, int strength) {
        try {
            // Same lossless cast as setBassStrength; an unsupported device leaves the slider
            // working and only prints the failure.
            virtualizer.setStrength((short) strength);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }
}
