/*
 * Carries one track's media-store values between components as a Parcelable. The private Parcel
 * constructor reads the fields in exactly the order writeToParcel writes them, so adding or moving
 * a field means changing both in step. Identity rests on the media id alone: equals and hashCode
 * ignore title, path and every other field, so two objects with the same id match even when their
 * other values differ.
 */
package com.renroRix.musicplayer.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One audio row of the media store. Equal by media id, so a song is found with indexOf.
 */
public class Song implements Parcelable {

    private long albumId;
    private String title;
    private String artist;
    private String path;
    private long duration;
    private long id;
    private boolean selected;
    private long artistId;
    private String album;
    private long dateModified;
    /**
     * The constructor does not set this field, so it stays 0 until setPosition is called. It still
     * travels in the parcel.
     */
    private long position;

    public Song(long albumId, String title, String artist, String path, long duration, long id,
                boolean selected, long artistId, String album, long dateModified) {
        this.albumId = albumId;
        this.title = title;
        this.artist = artist;
        this.path = path;
        this.duration = duration;
        this.id = id;
        this.selected = selected;
        this.artistId = artistId;
        this.album = album;
        this.dateModified = dateModified;
    }

    private Song(Parcel in) {
        // Reads back the ten values the public constructor takes, in writeToParcel's order.
        // selected is rebuilt from the int written as 1 or 0, and position is read last because it
        // is written last.
        this(in.readLong(), in.readString(), in.readString(), in.readString(), in.readLong(),
                in.readLong(), in.readInt() != 0, in.readLong(), in.readString(), in.readLong());
        position = in.readLong();
    }

    /**
     * Parcelable requires this field. The platform calls createFromParcel to rebuild a Song from a
     * parcel and newArray to size typed arrays.
     */
    public static final Creator<Song> CREATOR = new Creator<Song>() {
        @Override
        public Song createFromParcel(Parcel in) {
            return new Song(in);
        }

        @Override
        public Song[] newArray(int size) {
            return new Song[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(albumId);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(path);
        dest.writeLong(duration);
        dest.writeLong(id);
        dest.writeInt(selected ? 1 : 0);
        dest.writeLong(artistId);
        dest.writeString(album);
        dest.writeLong(dateModified);
        dest.writeLong(position);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Song && ((Song) o).id == id;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XOR-ing its two halves, as Long.hashCode does, so
        // equal ids always give equal hashes. For example, id 5 gives 5.
        return (int) (id ^ (id >>> 32));
    }

    public long getAlbumId() {
        return albumId;
    }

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

    public String getPath() {
        return path;
    }

    public long getDuration() {
        return duration;
    }

    public long getId() {
        return id;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public long getArtistId() {
        return artistId;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public long getDateModified() {
        return dateModified;
    }

    public long getPosition() {
        return position;
    }

    public void setPosition(long position) {
        this.position = position;
    }
}
