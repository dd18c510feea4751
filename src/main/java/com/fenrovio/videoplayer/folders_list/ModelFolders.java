/*
 * Holds one folder's path, display name, four thumbnail source strings and video count, with a
 * getter and a setter for each field. AdapterFolders reads it to fill a folder card: name and
 * total for the text, bmp1 to bmp4 as Glide load sources, and path plus name as extras when the
 * card is tapped.
 */
package com.fenrovio.videoplayer.folders_list;

public class ModelFolders {
    String path;
    String name;
    String bmp1;
    String bmp2;
    String bmp3;
    String bmp4;
    /**
     * Count shown on the card, for example 12 renders as "12 items". It is set by whoever builds
     * the model and is not derived from the thumbnails.
     */
    int total;

    /**
     * Arguments follow field order: path, name, the four thumbnail strings, then the total.
     */
    public ModelFolders(String path, String name,  String bmp1, String bmp2, String bmp3, String bmp4, int total) {
        this.path = path;
        this.name = name;
        this.bmp1 = bmp1;
        this.bmp2 = bmp2;
        this.bmp3 = bmp3;
        this.bmp4 = bmp4;
        this.total = total;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBmp1() {
        return bmp1;
    }

    public void setBmp1(String bmp1) {
        this.bmp1 = bmp1;
    }

    public String getBmp2() {
        return bmp2;
    }

    public void setBmp2(String bmp2) {
        this.bmp2 = bmp2;
    }

    public String getBmp3() {
        return bmp3;
    }

    public void setBmp3(String bmp3) {
        this.bmp3 = bmp3;
    }

    public String getBmp4() {
        return bmp4;
    }

    public void setBmp4(String bmp4) {
        this.bmp4 = bmp4;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
