/*
 * Stores the four constructor values in final fields and returns id and name exactly as given. No
 * value is validated.
 */
package com.renroRix.musicplayer.model;

/**
 * An artist row: its id, its name, its track count and its album count.
 */
public class Folder {

    private final long id;
    private final String name;
    private final int trackCount;
    private final int albumCount;

    public Folder(long id, String name, int trackCount, int albumCount) {
        this.id = id;
        this.name = name;
        this.trackCount = trackCount;
        this.albumCount = albumCount;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
