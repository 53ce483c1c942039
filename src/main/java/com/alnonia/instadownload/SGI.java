package com.alnonia.instadownload;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Environment;

/**
 * Shared global instances: the running screens and adapters that the service, the adapters and
 * Utils reach, the text typeface, the play overlay and the download folder.
 */
public class SGI {
    public static MainActivity main;
    public static UserPhotosActivity usrsActivity;
    public static GridViewUserAdapter imagesAdapter;
    public static GridViewGalleryAdapter usrsAdapter;
    /**
     * No font ships with the app, so null keeps the default typeface.
     */
    public static Typeface typeface;
    /**
     * The play icon, loaded on first use by Utils.
     */
    public static Bitmap overlay;

    /**
     * The download folder on external storage. Each user gets a sub folder named by the user id,
     * e.g. <directory>/42/profile.jpg.
     */
    public static String getDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Utils.TAG;
    }
}
