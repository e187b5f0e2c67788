package com.calsalin.repost.helpers;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Disk cache of downloaded images and videos, one file per URL
 */
public class FileCache {
    private final File cacheDir;

    public FileCache(Context context) {
        cacheDir = getCacheDir(context);
    }

    /** Folder of the downloads, created when missing */
    public static File getCacheDir(Context context) {
        File dir = new File(context.getCacheDir(), "images");
        dir.mkdirs();
        return dir;
    }

    /** Folder shared with Videokit where the repost and video files are made, created when missing; the cache dir when no storage is mounted, as Videokit picks */
    public static File getProcessingDir(Context context) {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return context.getCacheDir();
        }
        File dir = new File(Environment.getExternalStorageDirectory(), C.APP_FOLDER + File.separator + C.APP_CACHE_FOLDER);
        dir.mkdirs();
        return dir;
    }

    /** Path of the URL's file in the folder given with a trailing separator */
    public static String getFullPath(String url, String dirPath) {
        return dirPath + getFileName(url);
    }

    private static String getFileName(String url) {
        return String.valueOf(url.hashCode());
    }

    public File getFile(String url) {
        return new File(cacheDir, getFileName(url));
    }

    public String getPath(String url) {
        return getFile(url).getAbsolutePath();
    }

    public boolean hasCache(String url) {
        return getFile(url).exists();
    }

    public boolean deleteCachedFile(String url) {
        return getFile(url).delete();
    }

    public void clear() {
        File[] files = cacheDir.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }
}
