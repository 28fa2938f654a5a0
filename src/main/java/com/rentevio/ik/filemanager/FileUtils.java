/*
 * Static helpers for local files: turning a lowercase extension into an icon or MIME type,
 * formatting byte counts, hashing, measuring and media-scanning files, and opening a file in
 * another app. getExtension feeds the icon and MIME lookups. openPath calls openFile, which calls
 * openUri, which takes its MIME type from getMimeType. The extension arrays are shared by these
 * lookups and by the filters in MediaFileFragment.
 */
package com.rentevio.ik.filemanager;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.rentevio.remote.AppResources;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * 文件工具
 */
public final class FileUtils {

    /**
     * Entries are lowercase and have no dot, matching what getExtension returns, so
     * containsExtension can compare them exactly.
     */
    public static final String[] IMAGE_EXTENSIONS = {"jpg", "png", "bmp", "gif"};
    public static final String[] AUDIO_EXTENSIONS = {"aac", "m4a", "mp3", "wav", "flac", "amr", "ogg", "wma", "ape"};
    public static final String[] VIDEO_EXTENSIONS = {"mp4", "avi", "mkv", "mov", "rmvb", "flv", "wmv", "mpg", "vob", "3gp"};
    public static final String[] DOCUMENT_EXTENSIONS = {"txt", "html", "pdf", "doc", "docx", "ppt", "pptx", "xls", "xlsx", "rtf", "xps"};

    /**
     * Specific checks run before the category lists, so "mp3" gets icon_mp3 rather than
     * icon_audio. "pptx" and "docx" match through startsWith. A null path gives an empty
     * extension, which falls through to icon_default.
     */
    public static int getIconResource(FileEntry file) {
        if (file.isDirectory()) {
            return AppResources.DrawableRes2.icon_folder;
        }
        String ext = getExtension(file.getUri().getPath());
        if (ext.equals("apk")) {
            return AppResources.DrawableRes2.icon_apk;
        } else if (ext.startsWith("ppt")) {
            return AppResources.DrawableRes2.icon_ppt;
        } else if (ext.startsWith("doc")) {
            return AppResources.DrawableRes2.icon_doc;
        } else if (ext.equals("pdf")) {
            return AppResources.DrawableRes2.icon_pdf;
        } else if (ext.equals("txt")) {
            return AppResources.DrawableRes2.icon_txt;
        } else if (ext.equals("mp3")) {
            return AppResources.DrawableRes2.icon_mp3;
        } else if (ext.equals("mp4")) {
            return AppResources.DrawableRes2.icon_mp4;
        } else if (containsExtension(VIDEO_EXTENSIONS, ext)) {
            return AppResources.DrawableRes2.icon_video;
        } else if (containsExtension(AUDIO_EXTENSIONS, ext)) {
            return AppResources.DrawableRes2.icon_audio;
        } else if (containsExtension(IMAGE_EXTENSIONS, ext)) {
            return AppResources.DrawableRes2.icon_image;
        } else if (containsExtension(DOCUMENT_EXTENSIONS, ext)) {
            return AppResources.DrawableRes2.icon_document;
        }
        return AppResources.DrawableRes2.icon_default;
    }

    public static String formatSize(long size) {
        // The comparisons are strict, so exactly 1024 bytes prints "1024 B" and exactly 1048576
        // prints "1024.0 KB". Examples: 1536 gives "1.5 KB" and 3145728 gives "3.00 MB". Zero or
        // negative sizes give "0 B".
        if (size > 1048576L) {
            return String.format(Locale.US, "%.2f MB", (size / 1024f) / (1024f));
        } else if (size > 1024) {
            return String.format(Locale.US, "%.1f KB", (size / 1024f));
        } else if (size > 0) {
            // size is at most 1024 in this branch, so the int cast keeps its value.
            return String.format(Locale.US, "%d B", (int) size);
        }
        return "0 B";
    }

    /**
     * 获取文件摘要
     */
    public static String md5(File file) {
        // Stays null for anything that is not a regular file and on any exception, such as a read
        // error, so callers must handle null.
        String value = null;
        if (file.isFile()) {
            byte[] buffer = new byte[1024];
            int len;
            try {
                MessageDigest digest = MessageDigest.getInstance("MD5");
                try (FileInputStream in = new FileInputStream(file)) {
                    while ((len = in.read(buffer, 0, 1024)) != -1) {
                        digest.update(buffer, 0, len);
                    }
                }
                // 32 位十六进制，保留前导 0
                value = String.format(Locale.US, "%032x", new BigInteger(1, digest.digest()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return value;
    }

    /**
     * 获取扩展名并转为小写
     */
    public static String getExtension(String filename) {
        // Returns the text after the last dot, lowercased: "Archive.TAR.GZ" gives "gz". A name
        // with no dot, a trailing dot or a null name gives "".
        String ext = "";
        if (filename != null) {
            int dot = filename.lastIndexOf('.');
            if (dot != -1) {
                ext = filename.substring(dot + 1).toLowerCase();
            }
        }
        return ext;
    }

    /**
     * 打开Uri
     */
    public static void openUri(Context ctx, Uri uri) {
        String mimeType = getMimeType(uri.getLastPathSegment());
        Intent viewer = new Intent(Intent.ACTION_VIEW);
        viewer.addCategory(Intent.CATEGORY_DEFAULT);
        viewer.setDataAndType(uri, mimeType);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M && "file".equals(uri.getScheme())) {
            Context appContext = ctx.getApplicationContext();
            String authority = appContext.getPackageName() + ".fileprovider";
            File file = new File(uri.getPath());
            // The authority must match a FileProvider declared for this package; getUriForFile
            // throws IllegalArgumentException for a file outside the provider's configured paths.
            Uri contentUri = FileProvider.getUriForFile(ctx, authority, file);
            viewer.setDataAndType(contentUri, mimeType);
            viewer.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(ctx instanceof Activity)) {
            viewer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            ctx.startActivity(viewer);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(ctx, AppResources.StringRes.toast_cannot_open, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Recurses through directories and sends one scan broadcast per regular file. A path that does
     * not exist, or an unreadable directory (listFiles returns null), sends nothing.
     */
    public static void scanFile(Context context, File path) {
        if (path.isFile()) {
            Uri uri = Uri.fromFile(path);
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
            context.sendBroadcast(intent);
        } else if (path.isDirectory()) {
            File[] files = path.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    scanFile(context, files[i]);
                }
            }
        }
    }

    /**
     * 打开路径
     */
    public static void openPath(Context ctx, String path) {
        File file = new File(path);
        openFile(ctx, file);
    }

    /**
     * The match is exact and case-sensitive, so callers pass the lowercased result of
     * getExtension.
     */
    public static boolean containsExtension(String[] extensions, String ext) {
        boolean contains = false;
        for (String s : extensions) {
            if (s.equals(ext)) {
                contains = true;
                break;
            }
        }
        return contains;
    }

    /**
     * 递归计算目录大小
     */
    public static long sizeOf(File dir) {
        // Adds up only regular file lengths, recursing into subdirectories; directory entries add
        // nothing. Missing or unreadable paths count as 0.
        long size = 0;
        if (dir.isFile()) {
            size += dir.length();
        } else if (dir.isDirectory()) {
            File listFile[] = dir.listFiles();
            if (listFile != null) {
                for (int i = 0; i < listFile.length; i++) {
                    if (listFile[i].isFile()) {
                        size += listFile[i].length();
                    } else if (listFile[i].isDirectory()) {
                        size += sizeOf(listFile[i]);
                    }
                }
            }
        }
        return size;
    }

    public static String getMimeType(String filename) {
        String fileType = "*/*";
        String ext = getExtension(filename);
        if (ext.equals("apk")) {
            fileType = "application/vnd.android.package-archive";
        } else if (ext.equals("zip")) {
            fileType = "application/zip";
        } else if (ext.equals("rar")) {
            fileType = "application/x-rar-compressed";
        } else if (ext.equals("pdf")) {
            fileType = "application/pdf";
        } else if (ext.equals("xps")) {
            fileType = "application/vnd.ms-xpsdocument";
        } else if (ext.equals("doc") || ext.equals("docx")) {
            fileType = "application/msword";
        } else if (ext.equals("ppt") || ext.equals("pptx")) {
            fileType = "application/mspowerpoint";
        } else if (ext.equals("xls") || ext.equals("xlsx")) {
            fileType = "application/vnd.ms-excel";
        } else if (ext.equals("txt") || ext.equals("html")) {
            fileType = "text/plain";
        } else if (ext.equals("rtf")) {
            fileType = "text/rtf";
        } else if (ext.equals("swf")) {
            fileType = "application/x-shockwave-flash";
        } else if (containsExtension(VIDEO_EXTENSIONS, ext)) {
            fileType = "video/*";
        } else if (containsExtension(AUDIO_EXTENSIONS, ext)) {
            fileType = "audio/*";
        } else if (containsExtension(IMAGE_EXTENSIONS, ext)) {
            fileType = "image/*";
        } else {
            fileType = "*/*";
        }
        return fileType;
    }

    public static void openFile(Context ctx, File file) {
        Uri uri = Uri.fromFile(file);
        openUri(ctx, uri);
    }

    /**
     * Uses the same decision chain as getIconResource but without the directory check; ext must be
     * non-null, since equals is called on it directly.
     */
    public static int getIconForExtension(String ext) {
        if (ext.equals("apk")) {
            return AppResources.DrawableRes2.icon_apk;
        } else if (ext.startsWith("ppt")) {
            return AppResources.DrawableRes2.icon_ppt;
        } else if (ext.startsWith("doc")) {
            return AppResources.DrawableRes2.icon_doc;
        } else if (ext.equals("pdf")) {
            return AppResources.DrawableRes2.icon_pdf;
        } else if (ext.equals("txt")) {
            return AppResources.DrawableRes2.icon_txt;
        } else if (ext.equals("mp3")) {
            return AppResources.DrawableRes2.icon_mp3;
        } else if (ext.equals("mp4")) {
            return AppResources.DrawableRes2.icon_mp4;
        } else if (containsExtension(VIDEO_EXTENSIONS, ext)) {
            return AppResources.DrawableRes2.icon_video;
        } else if (containsExtension(AUDIO_EXTENSIONS, ext)) {
            return AppResources.DrawableRes2.icon_audio;
        } else if (containsExtension(IMAGE_EXTENSIONS, ext)) {
            return AppResources.DrawableRes2.icon_image;
        } else if (containsExtension(DOCUMENT_EXTENSIONS, ext)) {
            return AppResources.DrawableRes2.icon_document;
        }
        return AppResources.DrawableRes2.icon_default;
    }

}
