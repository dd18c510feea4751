package com.fenrovio.videoplayer.history;

/**
 * One row of the watch-history table: the video id, its title, the stored thumbnail path and the
 * date.
 */
public class ModelHistory {
    int id;
    String title;
    String thumb;
    String date;

    public ModelHistory(int id, String title, String thumb, String date) {
        this.id = id;
        this.title = title;
        this.thumb = thumb;
        this.date = date;
    }

    public String getTitle() {
        return title;
    }

    public String getThumb() {
        return thumb;
    }
}
