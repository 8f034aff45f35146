/*
 * Measures and empties the app's internal and external cache directories by walking each tree
 * recursively; a null directory, as getExternalCacheDir gives without shared storage, counts as
 * empty. Only plain files add to the size, and clearing removes everything below the two
 * directories but keeps the directories themselves.
 */
package com.velmemex.tiandin.sharehouse.utils;

import android.content.Context;

import java.io.File;
import java.util.Locale;

/**
 * 应用缓存的大小与清理
 */
public class DataCleanUtils {

    public static String getTotalCacheSize(Context context) {
        long size = getFolderSize(context.getCacheDir()) + getFolderSize(context.getExternalCacheDir());
        return getFormatSize(size);
    }

    public static void clearAllCache(Context context) {
        deleteDir(context.getCacheDir());
        deleteDir(context.getExternalCacheDir());
    }

    private static void deleteDir(File dir) {
        File[] children = dir == null ? null : dir.listFiles();
        if (children != null) {
            for (File child : children) {
                // Children go first because File.delete fails on a non-empty directory; failed
                // deletes are ignored.
                deleteDir(child);
                child.delete();
            }
        }
    }

    private static long getFolderSize(File file) {
        File[] children = file == null ? null : file.listFiles();
        if (children == null) {
            return file == null ? 0 : file.length();
        }
        long size = 0;
        for (File child : children) {
            size += getFolderSize(child);
        }
        return size;
    }

    /**
     * 字节数转为可读的大小，如 0B、12.5KB、3.0MB
     */
    private static String getFormatSize(double size) {
        String[] units = {"B", "KB", "MB", "GB"};
        int unit = 0;
        // E.g. 1536 gives 1.5KB and 1023 stays 1023B; nothing goes past GB.
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return unit == 0 ? (long) size + "B" : String.format(Locale.US, "%.1f%s", size, units[unit]);
    }
}
