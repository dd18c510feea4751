/*
 * Holds one media-store video for the list screens, with setters for the thumbnail bitmap, its
 * file path and the card colour, which can be filled in after the object is built.
 */
package com.fenrovio.videoplayer.videos_list;

import android.graphics.Bitmap;

/**
 * One video from the media store. The size and duration are kept as display strings, and the
 * thumbnail is either an in-memory bitmap or a file path.
 */
public class ModelVideos {
    int id;
    String size;
    int number;
    int timeTaken;
    String title;
    String dateTaken;
    String data;
    /**
     * Either this bitmap or bmpPath can carry the thumbnail. The setters let a loader fill one in
     * later.
     */
    Bitmap bmp;
    String duration;
    int cardColor;
    String bmpPath;
    String mimeType;

    /**
     * The argument order is easy to confuse: size and duration are already formatted strings, and
     * data is the video's file location.
     */
    public ModelVideos(int id, String size, int number, int timeTaken, String title, String dateTaken, String data, Bitmap bmp, String duration, int cardColor, String bmpPath, String mimeType) {
        this.id = id;
        this.size = size;
        this.number = number;
        this.timeTaken = timeTaken;
        this.title = title;
        this.dateTaken = dateTaken;
        this.data = data;
        this.bmp = bmp;
        this.duration = duration;
        this.cardColor = cardColor;
        this.bmpPath = bmpPath;
        this.mimeType = mimeType;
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

    public String getDateTaken() {
        return dateTaken;
    }

    public String getData() {
        return data;
    }

    public Bitmap getBmp() {
        return bmp;
    }

    public void setBmp(Bitmap bmp) {
        this.bmp = bmp;
    }

    public String getDuration() {
        return duration;
    }

    public void setCardColor(int cardColor) {
        this.cardColor = cardColor;
    }

    public String getBmpPath() {
        return bmpPath;
    }

    public void setBmpPath(String bmpPath) {
        this.bmpPath = bmpPath;
    }

    public String getMimeType() {
        return mimeType;
    }
}
