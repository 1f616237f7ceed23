/*
 * Builds the starting state most tests create in setUp: the application with storage permissions,
 * three songs added through Host, and the playback service. The order of the constructor's steps
 * matters: the media store is installed before songs are added, and the service is created once
 * the songs exist.
 */
package com.renroRix.musicplayer;

import android.Manifest;
import android.app.Application;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;

import java.io.File;

import host.Host;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device the tests start from: storage granted, the media store stand-in holding three songs
 * (two albums, two artists) under Music/, and the playback service created and bound.
 */
public class TestLibrary {

    /**
     * The application every test uses as its Context.
     */
    public Application app;
    public AudioPlayService service;
    /**
     * The Music folder on external storage holding morning.mp3, evening.mp3 and Live/river.mp3.
     */
    public File music;
    /** Media ids of Morning Light, Evening Tide (album Early Hours, The Harbour Band) and River Song (Live at the Hall, Mara Quist). */
    public long morning, evening, river;

    public TestLibrary() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Permissions are granted before the media store and service are set up, so code run
        // during that setup already sees them.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Host.installMediaStore();
        music = new File(Environment.getExternalStorageDirectory(), "Music");
        morning = Host.addSong(app, new File(music, "morning.mp3"), "Morning Light", "The Harbour Band", "Early Hours", "2018", "Folk", 3);
        evening = Host.addSong(app, new File(music, "evening.mp3"), "Evening Tide", "The Harbour Band", "Early Hours", "2018", "Folk", 4);
        river = Host.addSong(app, new File(music, "Live/river.mp3"), "River Song", "Mara Quist", "Live at the Hall", "2021", "Jazz", 2);
        // Created last, so the service starts with the three songs already in the media store.
        service = Host.createPlayService(app);
    }
}
