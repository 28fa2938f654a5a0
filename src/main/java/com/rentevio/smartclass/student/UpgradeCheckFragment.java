/*
 * A headless fragment that, once its activity is created, fetches a JSON array of upgrade records
 * over HTTP and picks the entry whose appId matches this app. If that entry's versionCode is above
 * the built-in threshold, it offers the upgrade in an indefinite Snackbar. The network callback
 * runs off the main thread, so the Snackbar goes through runWhenResumed and waits until the
 * fragment is resumed. Tapping OK hands the record's url to the StudentController's
 * requestUpgrade.
 */
package com.rentevio.smartclass.student;

import android.app.Activity;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import com.rentevio.bdwmzz.student.R;
import com.rentevio.smartclass.student.api.SmartClassApi;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Description: 升级检查
 */
public class UpgradeCheckFragment extends ResumeAwareFragment {
  private static class UpgradeInfo {
    String versionName;
    int versionCode;
    String url;
  }

  /**
   * Any instance already under the class-name tag is removed first, so repeated calls leave a
   * single fragment and start a fresh check; commit applies the change asynchronously.
   */
  public static void show(android.support.v4.app.FragmentActivity act) {
    final String tag = UpgradeCheckFragment.class.getName();
    final android.support.v4.app.FragmentManager fm = act.getSupportFragmentManager();
    final android.support.v4.app.FragmentTransaction ft = fm.beginTransaction();
    android.support.v4.app.Fragment old = fm.findFragmentByTag(tag);
    if(old != null) {
      ft.remove(old);
    }
    ft.add(new UpgradeCheckFragment(), tag);
    ft.commit();
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    checkUpgrade();
  }

  private void showUpgradeSnackbar(final UpgradeInfo info) {
    final Activity act = getActivity();
    if(act != null) {
      String message = String.format(act.getString(R.string.upgrade_message), String.valueOf(info.versionName));
      Snackbar.make(act.findViewById(android.R.id.content), message, Snackbar.LENGTH_INDEFINITE)
          .setAction(android.R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              StudentController controller = App.getRemoteService();
              if(controller != null) {
                // The controller is looked up when the button is tapped; if the remote service is
                // not available yet, the tap does nothing.
                controller.requestUpgrade(info.url);
              }
            }
          }).show();
    }
  }

  private void checkUpgrade() {
    final String url = "";
    // The check is skipped when the URL is empty or when App.isSystemUid() returns true.
    if(TextUtils.isEmpty(url) || App.isSystemUid()) {
      return;
    }
    final Request request = new Request.Builder().url(url).build();
    final okhttp3.Call call = SmartClassApi.getInstance().getHttpClient().newCall(request);
    call.enqueue(new okhttp3.Callback() {
      @Override
      public void onResponse(okhttp3.Call call, Response response) {
        final ResponseBody body = response.body();
        if(body != null) {
          try {
            String json = body.string();
            Log.d("Upgrade info", json);
            JSONArray array = new JSONArray(json);
            for(int i = 0; i < array.length(); i++) {
              JSONObject object = array.getJSONObject(i);
              // Only the first entry with a matching appId is used, because return ends the scan
              // whether or not it is newer. Example: versionCode 261 offers the upgrade, while 260
              // or lower does nothing.
              if("com.rentevio.bdwmzz.student".equals(object.getString("appId"))) {
                final UpgradeInfo info = new UpgradeInfo();
                info.versionName = object.getString("versionName");
                info.versionCode = object.getInt("versionCode");
                info.url = object.getString("url");
                if(info.versionCode > 260) {
                  runWhenResumed(new Runnable() {
                    @Override
                    public void run() {
                      showUpgradeSnackbar(info);
                    }
                  });
                }
                return;
              }
            }
          } catch(Exception e) {
            // Malformed JSON or a missing field is logged and dropped, and onFailure is empty, so
            // in either case the user sees nothing.
            e.printStackTrace();
          }
        }
      }

      @Override
      public void onFailure(okhttp3.Call call, IOException e) {

      }
    });
  }
}
