/*
 * A Serializable holder for one saved note. Its five text fields match the five parts that
 * AddNoteActivity joins with "$;$": title, description, track, time, and the latitude and
 * longitude as a single string. NoteListAdapter copies the text fields into a row and writes
 * selected from the row's checkbox.
 */
package uk.co.mibetia.tracklocator;

import java.io.Serializable;

/**
 * One saved note. index is its key in the shared preferences; selected is its checkbox.
 */
public class Note implements Serializable {

    private String title;
    private String description;
    private String track;
    private String time;
    /**
     * One string such as "52.482, -1.89", not two numbers, as AddNoteActivity builds it.
     */
    private String latLon;
    /**
     * Defaults to 0 until set.
     */
    private int index;
    private boolean selected;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTrack() {
        return track;
    }

    public void setTrack(String track) {
        this.track = track;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getLatLon() {
        return latLon;
    }

    public void setLatLon(String latLon) {
        this.latLon = latLon;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
