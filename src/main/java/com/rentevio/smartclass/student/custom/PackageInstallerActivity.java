/*
 * Installs an APK named by the launching intent's data URI. It reads the archive to get the label,
 * icon and package name, shows a dialog, and registers for package added or replaced broadcasts.
 * It then asks CustomDeviceManager to install. A matching broadcast shows success and finishes.
 * Closing the dialog also finishes the activity, and missing data, an unreadable archive or any
 * exception finishes at once.
 */
package com.rentevio.smartclass.student.custom;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.rentevio.bdwmzz.student.R;
import com.rentevio.smartclass.student.BaseActivity;

/**
 * 安装程序包的界面
 */
public class PackageInstallerActivity extends BaseActivity {

    private AlertDialog dialog;
    private BroadcastReceiver receiver;
    private TextView messageView;

    private void requestInstall(String filePath) {
        if (CustomDeviceManager.isSupported()) {
            CustomDeviceManager.getInstance().installPackage(filePath);
        }
    }

    /**
     * Ending the activity also closes the dialog, and the dismiss listener calls finish, so ending
     * either one ends both.
     */
    @Override
    public void finish() {
        super.finish();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 获取安装包的地址
        Uri data = getIntent().getData();
        if (data != null) {
            String filePath;
            if ("file".equals(data.getScheme())) {
                filePath = data.getPath();
            } else {
                filePath = data.getSchemeSpecificPart();
            }

            // 获取安装包的信息
            PackageManager pm = getPackageManager();
            final PackageInfo packageInfo = pm.getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);
            // Null when the file is missing or is not a readable APK; the activity then just
            // finishes.
            if (packageInfo != null) {

                ApplicationInfo appInfo = packageInfo.applicationInfo;
                // Pointing both source dirs at the APK lets loadIcon and loadLabel read resources
                // from the not-yet-installed archive.
                appInfo.publicSourceDir = appInfo.sourceDir = filePath; // APK文件地址

                try {
                    // 初始化安装对话框
                    View contentView = getLayoutInflater().inflate(R.layout.installer_content_view, null);
                    messageView = contentView.findViewById(com.stfalcon.chatkit.R.id.message);
                    messageView.setText(R.string.installing);
                    dialog = new AlertDialog.Builder(this)
                            .setIcon(appInfo.loadIcon(pm))
                            .setTitle(appInfo.loadLabel(pm))
                            .setView(contentView)
                            .create();
                    dialog.setCanceledOnTouchOutside(false); // 禁止从对话框之外的地方取消对话框
                    // Back still cancels, which dismisses the dialog and so finishes the activity;
                    // this is the way out if no broadcast arrives.
                    dialog.setCancelable(true); // 可以取消对话框
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // 对话框关闭之后，关闭当前页面
                            finish();
                        }
                    }); // 设置对话框关闭监听
                    dialog.show();

                    // ADDED covers a new install and REPLACED an update. Package broadcasts carry
                    // package: URIs, so the filter needs that scheme to match.
                    IntentFilter intentFilter = new IntentFilter();
                    intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
                    intentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
                    intentFilter.addDataScheme("package");
                    receiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(final Context context, Intent intent) {
                            // Only the package from this archive counts; broadcasts for other apps
                            // installed meanwhile are ignored.
                            if (intent.getData() != null
                                    && intent.getData().getSchemeSpecificPart().equals(packageInfo.packageName)) {
                                runWhenResumed(new Runnable() {
                                    @Override
                                    public void run() {
                                        messageView.setText(R.string.install_success);
                                        Toast.makeText(context, R.string.install_success, Toast.LENGTH_SHORT).show();
                                        finish();
                                    }
                                });
                            }
                        }
                    };
                    // Registered before the request so a broadcast sent right after the install
                    // cannot be missed.
                    registerReceiver(receiver, intentFilter);
                    requestInstall(filePath);
                    // Skips the final finish while the install is pending.
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null only when onCreate ended early, in which case nothing was registered.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }
}
