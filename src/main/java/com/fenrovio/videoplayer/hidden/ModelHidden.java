package com.fenrovio.videoplayer.hidden;

/**
 * One hidden video, with its size and duration as display strings and the thumbnail path stored
 * in the hidden table.
 */
public class ModelHidden {
    int id;
    String size;
    int number;
    int timeTaken;
    String title;
    String dateTaken;
    String data;
    String duration;
    String thumb;

    public ModelHidden(int id, String size, int number, int timeTaken, String title, String dateTaken, String data, String duration, String thumb) {
        this.id = id;
        this.size = size;
        this.number = number;
        this.timeTaken = timeTaken;
        this.title = title;
        this.dateTaken = dateTaken;
        this.data = data;
        this.duration = duration;
        this.thumb = thumb;
    }

    public int getId() {
        return id;
    }

    public String getSize() {
        return size;
    }

    public String getTitle() {
        return title;
    }

    public String getData() {
        return data;
    }

    public String getDuration() {
        return duration;
    }
}
