/*
 * Holds the five addresses the Activity_Karun cards open; each activity creates its own instance
 * and reads the public fields directly.
 */
package com.fenrovio.videoplayer.about;

public class Links {
    public String yt = "https://www.youtube.com/channel/UCexamplechannel";
    public String ig = "https://www.instagram.com/example.user/";
    public String tw = "https://twitter.com/example_user";
    public String fb = "https://www.facebook.com/example.user/";
    public String profile = "http://www.profile.example";
}
