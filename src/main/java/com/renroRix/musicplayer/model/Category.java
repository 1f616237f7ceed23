/*
 * Keeps the four values passed to the constructor in final fields and only hands them back.
 * Nothing is checked, so a null name or description passes through unchanged.
 */
package com.renroRix.musicplayer.model;

/**
 * An album row: its title, its artist as the description, its id and its song count.
 */
public class Category {

    private final String name;
    private final String description;
    private final long id;
    private final int count;

    public Category(String name, String description, long id, int count) {
        this.name = name;
        this.description = description;
        this.id = id;
        this.count = count;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public long getId() {
        return id;
    }

    public int getCount() {
        return count;
    }
}
