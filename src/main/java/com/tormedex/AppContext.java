/*
 * The Application sets the head picture's path under its private files directory on start. It also
 * initialises the shared image loader with default settings.
 */
package com.tormedex;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;

public class AppContext extends Application {

    /**
     * The user's own head picture, picked in the person centre.
     */
    public static String IMAGE_FILE_PATH;

    @Override
    public void onCreate() {
        super.onCreate();
        IMAGE_FILE_PATH = new File(getFilesDir(), "head_photo.jpg").getAbsolutePath();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }
}
