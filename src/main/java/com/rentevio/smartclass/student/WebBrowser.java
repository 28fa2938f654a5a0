/*
 * In-app browser for the URI in the launching intent, hosted in an AgentWeb view with an optional
 * toolbar title. Before loading, SmartClassApi's cookie header for the URL is synced into the web
 * view, and on one login page the stored account is filled in and submitted by script. Pages talk
 * back through a JavaScript object named "android". With what 1001, JsBridge logs in again with
 * the stored credentials, and a successful login reopens the page in a fresh WebBrowser with a
 * token query parameter; with what 1002 the browser closes once resumed. Lifecycle and key events
 * go to AgentWeb whenever it was created.
 */
package com.rentevio.smartclass.student;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rentevio.bdwmzz.student.R;
import com.rentevio.common.util.PasswordEncoder;
import com.rentevio.smartclass.student.api.SmartClassApi;
import com.just.agentweb.AgentWeb;
import com.just.agentweb.AgentWebConfig;
import com.just.agentweb.ChromeClientCallbackManager;

import java.lang.ref.SoftReference;

import org.json.JSONException;
import org.json.JSONObject;

public class WebBrowser extends BaseActivity {

    private Uri pageUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // String.valueOf yields the text "null" for a missing title, but in that case the toolbar
        // is hidden below.
        setTitle(String.valueOf(intent.getStringExtra("page_title")));
        setContentView(R.layout.student_activity_web_browser);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The built-in title is turned off and the text goes into the toolbar's own title view
            // instead.
            getSupportActionBar().setDisplayShowTitleEnabled(false);

            TextView textView = toolbar.findViewById(R.id.title);
            textView.setText(getTitle());

            // A missing or empty title hides the whole toolbar, up button included.
            if (TextUtils.isEmpty(intent.getStringExtra("page_title"))) {
                getSupportActionBar().hide();
            }
        }

        pageUri = getIntent().getData();
        // Without a data URI no web view is built and agentWeb stays null, which every later use
        // checks.
        if (pageUri != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Cookie sync runs only on Lollipop and newer.
                AgentWebConfig.syncCookie(pageUri.toString(), SmartClassApi.getInstance().getCookieHeader(pageUri.toString()));
            }

            FrameLayout container = findViewById(R.id.container);
            agentWeb = AgentWeb.with(this)
                    .setAgentWebParent(container, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
                    .useDefaultIndicator()
                    .setIndicatorColor(getResources().getColor(R.color.accent))
                    .setReceivedTitleCallback(new ChromeClientCallbackManager.ReceivedTitleCallback() {
                        @Override
                        public void onReceivedTitle(WebView view, String title) {

                        }
                    }) //设置 Web 页面的 title 回调
                    .setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);
                            SmartClassApi smartClassApi = SmartClassApi.getInstance();
                            if (url.startsWith("https://www.portal.example/login.aspx")) {
                                // 只在加密连接的登录页上自动填写；账号和密码以 JS 字符串字面量形式写入，避免脚本注入
                                StringBuilder builder = new StringBuilder();
                                builder.append("javascript:");
                                // String.valueOf turns a missing account or password into the text
                                // null before it is quoted.
                                builder.append("document.getElementById(\"txtLoginName\").value=").append(JSONObject.quote(String.valueOf(smartClassApi.getAccount()))).append(";");
                                builder.append("document.getElementById(\"txtPassword\").value=").append(JSONObject.quote(String.valueOf(smartClassApi.getPassword()))).append(";");
                                // The form is submitted right after filling, so every finished
                                // load of this page logs in again.
                                builder.append("document.getElementById(\"btnComfirm\").click();");
                                view.loadUrl(builder.toString());
                            }
                        }
                    })
                    .setMainFrameErrorView(R.layout.webview_error_page, -1)
                    .createAgentWeb()
                    .ready()
                    .go(pageUri.toString());

            // Page script reaches callAndroid through the name android.
            agentWeb.getJsInterfaceHolder()
                    .addJavaObject("android", new JsBridge(this))
            ;
        }
    }

    private static class JsBridge implements SmartClassApi.ApiCallback {

        /**
         * A soft reference so the bridge held by the web view doesn't keep a finished browser
         * alive; get() may return null and is checked on each use.
         */
        private SoftReference<WebBrowser> browserRef;
        private Handler handler = new Handler(Looper.getMainLooper());

        JsBridge(WebBrowser browser) {
            browserRef = new SoftReference<>(browser);
        }

        private void reLogin() {
            // JavascriptInterface methods run off the main thread, so the login is posted to the
            // main looper.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    SmartClassApi smartClassApi = SmartClassApi.getInstance();
                    smartClassApi.login(1, smartClassApi.getAccount(), smartClassApi.getPassword(), JsBridge.this);
                }
            });
        }

        @Override
        public void onFailure(int requestCode, String message) {
            // 什么都不用做
        }

        @Override
        public void onSuccess(int requestCode, String message) {
            // Only a response that parses without an error message reopens the page, and only if
            // the browser still exists.
            if (message != null) {
                String errorMsg = SmartClassApi.getInstance().parseLoginResponse(message);
                if (errorMsg == null) {
                    WebBrowser webBrowser = browserRef.get();
                    if (webBrowser != null) {
                        webBrowser.reopenWithToken();
                    }
                }
            }
        }

        @Override
        public void onStart(int requestCode) {
            // Called as the re-login begins, telling the user that the session expired.
            WebBrowser webBrowser = browserRef.get();
            if (webBrowser != null) {
                Toast.makeText(webBrowser, R.string.toast_session_expired, Toast.LENGTH_SHORT).show();
            }
        }

        @JavascriptInterface
        public void callAndroid(String message) {
            if (message != null) {
                try {
                    // Expects a JSON object such as {"what":1001}; a missing or non-numeric what
                    // throws JSONException, which is logged, and unknown values are ignored.
                    JSONObject json = new JSONObject(message);
                    int what = json.getInt("what");
                    switch (what) {
                        case 1001: {
                            // 重新登录
                            reLogin();
                            break;
                        }
                        case 1002: {
                            // 关闭当前浏览器
                            WebBrowser webBrowser = browserRef.get();
                            if (webBrowser != null) {
                                // Finishing goes through BaseActivity's queue, so it waits until
                                // the activity is resumed.
                                webBrowser.runWhenResumed(new Runnable() {
                                    @Override
                                    public void run() {
                                        webBrowser.finish();
                                    }
                                });
                            }
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Log.e(getClass().getSimpleName(), "消息不能为空");
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.student_menu_browser, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        if (agentWeb != null) {
            agentWeb.getWebLifeCycle().onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // AgentWeb sees keys first and may consume back to step through page history; only keys it
        // leaves reach the activity.
        return (agentWeb != null && agentWeb.handleKeyEvent(keyCode, event)) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int id = item.getItemId();
        // Refresh counts as handled even without a web view; other items, such as home, fall
        // through to BaseActivity, which finishes on home.
        if (id == R.id.action_refresh) {
            if (agentWeb != null)
                agentWeb.getLoader().reload();
            result = true;
        }
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onPause() {
        // The web view is paused before, and resumed before, the activity's own callbacks.
        if (agentWeb != null)
            agentWeb.getWebLifeCycle().onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        if (agentWeb != null)
            agentWeb.getWebLifeCycle().onResume();
        super.onResume();
    }

    private AgentWeb agentWeb;

    static void launch(Activity fromActivity, String url, String title) {
        Intent activityIntent = new Intent(fromActivity, WebBrowser.class);
        // The title extra is set only when non-empty, which is what makes the new browser hide its
        // toolbar otherwise.
        if (title != null && title.length() > 0) {
            activityIntent.putExtra("page_title", title);
        }
        activityIntent.setData(Uri.parse(url));
        fromActivity.startActivity(activityIntent);
    }

    private void reopenWithToken() {
        // Does nothing unless the login left the API logged in. The current access token is added
        // as a token query parameter, then this browser closes and a new one opens on the updated
        // URI with the same title.
        if (SmartClassApi.getInstance().isLoggedIn()) {
            if (pageUri != null) {
                pageUri = PasswordEncoder.appendQueryParam(pageUri, "token", SmartClassApi.getInstance().getAccessToken());
            }
            finish();
            Intent intent = new Intent(this, WebBrowser.class);
            intent.setData(pageUri);
            intent.putExtra("page_title", getIntent().getStringExtra("page_title"));
            startActivity(intent);
        }
    }

}
