package com.tormedex.utils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class ImageOptions {

    /**
     * Shows the placeholder while loading and on failure; cache keeps the image in memory and on disk.
     */
    public static DisplayImageOptions getOptions(int placeholder, boolean cache) {
        return new DisplayImageOptions.Builder().showImageOnLoading(placeholder).showImageOnFail(placeholder)
                .showImageForEmptyUri(placeholder).cacheInMemory(cache).cacheOnDisk(cache).build();
    }
}
