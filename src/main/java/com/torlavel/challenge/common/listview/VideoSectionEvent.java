package com.torlavel.challenge.common.listview;

/**
 * One event row of a sectioned event list: the section it belongs to, its title and its start
 * time code in seconds.
 */
public class VideoSectionEvent {

    private String section;

    private String title;

    private int timeCode;

    public String getSection() {
        return section;
    }

    public String getTitle() {
        return title;
    }

    public int getTimeCode() {
        return timeCode;
    }
}
