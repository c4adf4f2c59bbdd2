/*
 * An album: its name, how many files it holds, and its recent entry (a cover path, or the folder
 * of a camera album).
 */
package com.fenverio.endoscope.widget.photoselector.model;

public class AlbumModel {
    private final String name;
    private int count;
    private final String recent;
    private boolean isCheck;

    public AlbumModel(String name, int count, String recent) {
        this(name, count, recent, false);
    }

    public AlbumModel(String name, int count, String recent, boolean isCheck) {
        this.name = name;
        this.count = count;
        this.recent = recent;
        this.isCheck = isCheck;
    }

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }

    public String getRecent() {
        return recent;
    }

    public void increaseCount() {
        count++;
    }

    public void setCheck(boolean isCheck) {
        this.isCheck = isCheck;
    }
}
