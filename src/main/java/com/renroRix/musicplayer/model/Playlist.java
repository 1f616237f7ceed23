/*
 * The id and name are fixed once the object is built. Only the song count can be replaced, through
 * setSongCount, so one object can follow changes in a playlist's length.
 */
package com.renroRix.musicplayer.model;

/**
 * A playlist row: its id, its name and its song count.
 */
public class Playlist {

    private final long id;
    private final String name;
    private int songCount;

    public Playlist(long id, String name, int songCount) {
        this.id = id;
        this.name = name;
        this.songCount = songCount;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getSongCount() {
        return songCount;
    }

    public void setSongCount(int songCount) {
        this.songCount = songCount;
    }
}
