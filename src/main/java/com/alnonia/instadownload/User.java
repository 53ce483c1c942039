package com.alnonia.instadownload;

import android.graphics.Bitmap;

/**
 * A user with downloads: the Instagram user id, the nickname and the profile picture.
 */
public class User {
    private String id;
    private String name;
    private boolean hasFolder;
    private Bitmap bitmap;

    public User(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setHasFolder(boolean hasFolder) {
        this.hasFolder = hasFolder;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
