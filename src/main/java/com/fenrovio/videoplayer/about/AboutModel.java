/*
 * Holds one about row: AboutAdapter picks a tap action by id, shows icon as a drawable resource
 * above title and subtitle, and disables taps when clickable is 0.
 */
package com.fenrovio.videoplayer.about;

public class AboutModel {

    int id, icon, clickable;
    String title, subtitle;


    public AboutModel(int id, int icon, int clickable, String title, String subtitle){
        this.id = id;
        this.icon = icon;
        this.clickable = clickable;
        this.title = title;
        this.subtitle = subtitle;
    }

    public int getId() {
        return id;
    }

    public int getIcon() {
        return icon;
    }

    public int getClickable() {
        return clickable;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }
}
