/*
 * Maps a file or Uri to a viewer by its extension and starts it. getExtension feeds getMimeType,
 * and open switches on the resulting MIME type. Images go to ImageActivity, videos to
 * PlayerActivity, and package archives to a fixed installer component with openWithChooser as
 * fallback. Everything else goes to a generic ACTION_VIEW through openWithChooser, which turns
 * file Uris into FileProvider content Uris on newer releases. Every launcher adds
 * FLAG_ACTIVITY_NEW_TASK when the context is not an Activity, because starting an activity from
 * such a context requires it. The class also holds the fixed directories under the app data
 * directory.
 */
package com.rentevio.smartclass.student.api;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.rentevio.bdwmzz.student.R;
import com.rentevio.smartclass.student.App;
import com.rentevio.smartclass.student.ImageActivity;
import com.rentevio.smartclass.student.PhotoWallActivity;
import com.rentevio.smartclass.student.player.PlayerActivity;

import java.io.File;

public final class FileOpener {

    /**
     * These paths are computed once, when the class is first loaded, from App.getAppDataDir().
     */
    public static final File drawingsDir = new File(App.getAppDataDir(), "Drawings");
    public static final File downloadDir = new File(App.getAppDataDir(), "Download");
    public static final File cropDir = new File(App.getAppDataDir(), "Crop");
    public static final File avatarDir = new File(App.getAppDataDir(), ".avatar");
    public static final File tempDir = new File(App.getAppDataDir(), ".temp");
    /**
     * Nested under tempDir rather than directly under the data directory.
     */
    public static final File compressDir = new File(tempDir, "compress");
    public static final File uuidFile = new File(App.getAppDataDir(), ".uuid");

    /**
     * Returns the lower-cased text after the last dot: "Report.PDF" gives "pdf" and "a.tar.gz"
     * gives "gz". A null name, or one without a dot, gives "" and never null, which getMimeType
     * depends on.
     */
    public static String getExtension(String filename) {
        if (filename != null) {
            int index = filename.lastIndexOf('.');
            if (index != -1) {
                return filename.substring(index + 1).toLowerCase();
            }
        }
        return "";
    }

    private static final String[] imageExtensions = new String[]{"jpg", "png", "bmp", "gif"};

    private static final String[] audioExtensions = new String[]{"aac", "m4a", "mp3", "wav", "flac", "amr", "ogg", "wma", "ape"};

    private static final String[] videoExtensions = new String[]{"mp4", "avi", "mkv", "mov", "rmvb", "flv", "wmv", "mpg", "vob", "3gp"};

    private static final String[] documentExtensions = new String[]{"txt", "html", "pdf", "doc", "docx", "ppt", "pptx", "xls", "xlsx", "rtf", "xps"};

    /**
     * 播放视频
     */
    public static void playVideo(Context context, Uri uri) {
        Intent intent = new Intent(context, PlayerActivity.class);
        intent.setAction("com.google.android.exoplayer.demo.action.VIEW");
        intent.setDataAndType(uri, "video/*");
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }


    /**
     * 自动适配 Uri
     */
    private static void openWithChooser(Context context, Uri uri, String mimeType) {
        // A plain ACTION_VIEW rather than a chooser intent; the system picks the handler or asks
        // the user.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setDataAndType(uri, mimeType);
        // Only above Android M, where file Uris passed to other apps are rejected. There a file
        // Uri is swapped for a content Uri from the provider whose authority is the package name
        // plus ".fileprovider", and read permission is granted to the receiver. Content and other
        // schemes pass through unchanged.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            if ("file".equals(uri.getScheme())) {
                Uri contentUri = FileProvider.getUriForFile(context,
                        context.getApplicationContext().getPackageName() + ".fileprovider",
                        new File(uri.getPath()));
                intent.setDataAndType(contentUri, mimeType);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.file_is_not_supported, Toast.LENGTH_SHORT).show();
        }
    }

    public static void openFile(Context context, File file) {
        // Passes a file Uri; openWithChooser wraps it for other apps where the release requires
        // that.
        open(context, Uri.fromFile(file));
    }

    /**
     * @param urls     照片地址
     * @param position 照片的索引
     */
    public static void showPhotoWall(Context context, String[] urls, int position) {
        Intent intent = new Intent(context, PhotoWallActivity.class);
        // The extras go out under the keys "urls" and "index", and position is an index into urls.
        intent.putExtra("urls", urls);
        intent.putExtra("index", position);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Linear, case-sensitive exact match; callers pass the lower-case extensions produced by
     * getExtension.
     */
    private static boolean contains(String[] codes, String code) {
        for (String other : codes) {
            if (other.equals(code)) return true;
        }
        return false;
    }

    public static String getMimeType(String extension) {
        String mimeType;
        if (extension.equals("apk")) {
            mimeType = "application/vnd.android.package-archive";
        } else if (extension.equals("zip")) {
            mimeType = "application/zip";
        } else if (extension.equals("rar")) {
            mimeType = "application/x-rar-compressed";
        } else if (extension.equals("pdf"))//pdf文档
        {
            mimeType = "application/pdf";
        } else if (extension.equals("xps"))//xps文档
        {
            mimeType = "application/vnd.ms-xpsdocument";
        } else if (extension.equals("doc") || extension.equals("docx"))//Word文档
        {
            mimeType = "application/msword";
        } else if (extension.equals("ppt") || extension.equals("pptx"))//PowerPoint文档
        {
            mimeType = "application/mspowerpoint";
        } else if (extension.equals("xls") || extension.equals("xlsx"))//Excel文档
        {
            mimeType = "application/vnd.ms-excel";
        } else if (extension.equals("txt") || extension.equals("html"))//文本文件
        {
            // html is given text/plain here, not text/html.
            mimeType = "text/plain";
        } else if (extension.equals("rtf"))//RTF文档
        {
            mimeType = "text/rtf";
        } else if (extension.equals("swf"))//Adobe Flash 文档
        {
            mimeType = "application/x-shockwave-flash";
        } else if (contains(videoExtensions, extension)) {
            mimeType = "video/*";
        } else if (contains(audioExtensions, extension)) {
            mimeType = "audio/*";
        } else if (contains(imageExtensions, extension)) {
            mimeType = "image/*";
        } else {
            mimeType = "*/*";
        }
        return mimeType;
    }

    public static void open(Context context, Uri uri) {
        String filename = uri.getLastPathSegment();
        String extension = getExtension(filename);
        String mimeType = getMimeType(extension);
        // The cases compare whole MIME strings, so only the exact values returned by getMimeType
        // reach the special branches.
        switch (mimeType) {
            case "image/*": {
                Intent intent = new Intent(context, ImageActivity.class);
                intent.setData(uri);
                if (!(context instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
                break;
            }
            case "video/*": {
                playVideo(context, uri);
                break;
            }
            case "application/vnd.android.package-archive": {
                Intent intent = new Intent();
                // Targets one fixed installer activity and tells it, through the "source" extra,
                // which app sent the file.
                intent.setPackage("com.rentevio.core.system");
                intent.setComponent(new ComponentName("com.rentevio.core.system",
                        "com.rentevio.core.system.PackageInstallerActivity"));
                intent.setDataAndType(uri, mimeType);
                intent.putExtra("source", context.getApplicationContext().getPackageName());
                if (!(context instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // If that installer activity is absent, falls back to the generic viewer with
                    // the same archive type.
                    openWithChooser(context, uri, mimeType);
                }
                break;
            }
            default: {
                openWithChooser(context, uri, mimeType);
                break;
            }
        }
    }
}
