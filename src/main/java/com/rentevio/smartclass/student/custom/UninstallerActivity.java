/*
 * Uninstalls the app named by the launching intent's package URI. It looks up the installed
 * package for its icon and label, shows a progress dialog, and listens for package-removed
 * broadcasts. It then asks CustomDeviceManager to uninstall. A broadcast for this package shows
 * success and finishes, while an unknown package or any other exception finishes immediately.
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
 * 卸载程序包的界面
 */
public class UninstallerActivity extends BaseActivity {

    private BroadcastReceiver receiver;
    private AlertDialog dialog;
    private TextView messageView;

    private void requestUninstall(String packageName) {
        if (CustomDeviceManager.isSupported()){
            CustomDeviceManager.getInstance().uninstallPackage(packageName);
        }
    }

    /**
     * Finishing closes the dialog too, and the dialog's dismiss listener finishes the activity, so
     * each one ends the other.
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

        // 获取要卸载的包名
        Uri data = getIntent().getData();
        if (data != null) {
            // For a URI like package:com.example.app this is com.example.app, kept in its encoded
            // form.
            final String packageName = data.getEncodedSchemeSpecificPart();

            try {
                // 获取已安装应用的信息
                PackageManager pm = getPackageManager();
                // Throws NameNotFoundException when the package is not installed; the catch below
                // then finishes the activity.
                PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                ApplicationInfo appInfo = packageInfo.applicationInfo;

                // 初始化卸载对话框
                View contentView = getLayoutInflater().inflate(R.layout.installer_content_view, null);
                messageView = contentView.findViewById(com.stfalcon.chatkit.R.id.message);
                messageView.setText(R.string.uninstalling);
                dialog = new AlertDialog.Builder(this)
                        .setIcon(appInfo.loadIcon(pm))
                        .setTitle(appInfo.loadLabel(pm))
                        .setView(contentView)
                        .create();
                dialog.setCanceledOnTouchOutside(false); // 禁止从对话框之外的地方取消对话框
                // Back cancels the dialog and, through the dismiss listener, the activity; this is
                // needed when the removal never happens.
                dialog.setCancelable(true); // 可以取消对话框
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // 对话框关闭之后，关闭当前页面
                        finish();
                    }
                }); // 设置对话框关闭监听
                dialog.show();

                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
                // Package broadcasts carry package: URIs, so without this scheme the filter
                // matches nothing.
                filter.addDataScheme("package");
                receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(final Context context, Intent intent) {
                        // The encoded name read in onCreate is compared with the decoded
                        // scheme-specific part; ordinary package names read the same either way.
                        if (intent.getData() != null && packageName.equals(intent.getData().getSchemeSpecificPart())) {
                            runWhenResumed(new Runnable() {
                                @Override
                                public void run() {
                                    messageView.setText(R.string.uninstall_success);
                                    Toast.makeText(context, R.string.uninstall_success, Toast.LENGTH_SHORT).show();
                                    finish();
                                }
                            });
                        }
                    }
                };
                // Registered first so the removal broadcast cannot arrive before the receiver
                // exists.
                registerReceiver(receiver, filter);
                requestUninstall(packageName);
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when onCreate bailed out before registering, so only a registered receiver is
        // removed.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }
}
