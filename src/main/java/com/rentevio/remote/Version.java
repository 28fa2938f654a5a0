/*
 * Text view that shows the app's own versionName, read from PackageManager when the view is
 * constructed. The static helpers return the versionName or versionCode of the app's package,
 * falling back to an empty string or 0 when the lookup throws.
 */
package com.rentevio.remote;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * 显示版本号的控件
 */
public class Version extends AppCompatTextView {

    public Version(Context context) {
        super(context);
        setVersionText(context);
    }

    public Version(Context context, AttributeSet attrs) {
        // super applies any text from the XML attributes first, and setVersionText then replaces
        // it with the version.
        super(context, attrs);
        setVersionText(context);
    }

    public Version(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setVersionText(context);
    }

    public static String getVersionName(Context context) {
        context = context.getApplicationContext();// Application context only.
        String versionName = "";
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            versionName = info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
            versionName = "";
        }
        return versionName;
    }

    public static int getVersionCode(Context context) {
        context = context.getApplicationContext();// Application context only.
        int versionCode = 0;
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            versionCode = info.versionCode;
        } catch (Exception e) {
            // On failure versionCode stays 0.
            e.printStackTrace();
        }
        return versionCode;
    }

    private void setVersionText(Context context) {
        super.setText(getVersionName(context));
    }
}
