/*
 * A mutable row with only the default constructor, so every string starts null and selected starts
 * false until the setters fill them in. The getters return whatever was last set, with no checks.
 */
package com.renroRix.musicplayer.model;

/**
 * A row of the folder browser: the name as title, the path as artist, the song count as album,
 * and selected for a folder that can be opened.
 */
public class SongMetadata {

    private String title;
    private String artist;
    private String album;
    /**
     * Stays false unless setSelected(true) is called, so a row built without that call counts as
     * not openable.
     */
    private boolean selected;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
