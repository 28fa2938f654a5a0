/*
 * Replacement for AgentWeb (com.just.agentweb:agentweb, not served by any registry): own code
 * over android.webkit.WebView under the library's public names, only the members this app calls.
 */
package com.just.agentweb;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * A WebView (JavaScript on) put into the given parent, with an optional progress line on top,
 * a title callback and an error view shown when the main page fails to load.
 */
public final class AgentWeb {
    private final WebView mWebView;

    private AgentWeb(WebView webView) {
        mWebView = webView;
    }

    public static AgentBuilder with(Activity activity) {
        return new AgentBuilder(activity);
    }

    public AgentWeb ready() {
        return this;
    }

    public AgentWeb go(String url) {
        mWebView.loadUrl(url);
        return this;
    }

    public JsInterfaceHolder getJsInterfaceHolder() {
        return new JsInterfaceHolder();
    }

    public WebLifeCycle getWebLifeCycle() {
        return new WebLifeCycle();
    }

    public UrlLoader getLoader() {
        return new UrlLoader();
    }

    /** The back key goes back in the page history while there is one. */
    public boolean handleKeyEvent(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return false;
    }

    public final class JsInterfaceHolder {
        public JsInterfaceHolder addJavaObject(String name, Object object) {
            mWebView.addJavascriptInterface(object, name);
            return this;
        }
    }

    public final class WebLifeCycle {
        public void onPause() {
            mWebView.onPause();
        }

        public void onResume() {
            mWebView.onResume();
        }

        public void onDestroy() {
            ViewGroup parent = (ViewGroup) mWebView.getParent();
            if (parent != null) {
                parent.removeView(mWebView);
            }
            mWebView.destroy();
        }
    }

    public final class UrlLoader {
        public void reload() {
            mWebView.reload();
        }
    }

    public static final class AgentBuilder {
        private final Activity mActivity;
        private ViewGroup mParent;
        private ViewGroup.LayoutParams mLayoutParams;
        private boolean mIndicator;
        private int mIndicatorColor = 0xFF1E88E5;
        private ChromeClientCallbackManager.ReceivedTitleCallback mTitleCallback;
        private WebViewClient mWebViewClient = new WebViewClient();
        private int mErrorLayout;
        private int mErrorClickId = -1;

        AgentBuilder(Activity activity) {
            mActivity = activity;
        }

        public AgentBuilder setAgentWebParent(ViewGroup parent, ViewGroup.LayoutParams layoutParams) {
            mParent = parent;
            mLayoutParams = layoutParams;
            return this;
        }

        public AgentBuilder useDefaultIndicator() {
            mIndicator = true;
            return this;
        }

        public AgentBuilder setIndicatorColor(int color) {
            mIndicatorColor = color;
            return this;
        }

        public AgentBuilder setReceivedTitleCallback(ChromeClientCallbackManager.ReceivedTitleCallback callback) {
            mTitleCallback = callback;
            return this;
        }

        public AgentBuilder setWebViewClient(WebViewClient client) {
            mWebViewClient = client;
            return this;
        }

        /** The layout shown when the main page fails; a click on clickId (-1: anywhere) reloads. */
        public AgentBuilder setMainFrameErrorView(int layoutRes, int clickId) {
            mErrorLayout = layoutRes;
            mErrorClickId = clickId;
            return this;
        }

        public AgentWeb createAgentWeb() {
            final FrameLayout frame = new FrameLayout(mActivity);
            final WebView webView = new WebView(mActivity);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            frame.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

            final View errorView = mErrorLayout != 0 ? mActivity.getLayoutInflater().inflate(mErrorLayout, frame, false) : null;
            if (errorView != null) {
                errorView.setVisibility(View.GONE);
                View clickView = mErrorClickId == -1 ? errorView : errorView.findViewById(mErrorClickId);
                clickView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        errorView.setVisibility(View.GONE);
                        webView.reload();
                    }
                });
                frame.addView(errorView);
            }

            final ProgressBar indicator = mIndicator ? new ProgressBar(mActivity, null, android.R.attr.progressBarStyleHorizontal) : null;
            if (indicator != null) {
                indicator.setProgressTintList(ColorStateList.valueOf(mIndicatorColor));
                int height = Math.round(3 * mActivity.getResources().getDisplayMetrics().density);
                frame.addView(indicator, new FrameLayout.LayoutParams(-1, height, Gravity.TOP));
            }

            final ChromeClientCallbackManager.ReceivedTitleCallback titleCallback = mTitleCallback;
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    if (indicator != null) {
                        indicator.setProgress(newProgress);
                        indicator.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
                    }
                }

                @Override
                public void onReceivedTitle(WebView view, String title) {
                    if (titleCallback != null) {
                        titleCallback.onReceivedTitle(view, title);
                    }
                }
            });

            final WebViewClient client = mWebViewClient;
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    client.onPageStarted(view, url, favicon);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    client.onPageFinished(view, url);
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    if (errorView != null && request.isForMainFrame()) {
                        errorView.setVisibility(View.VISIBLE);
                    }
                    client.onReceivedError(view, request, error);
                }
            });

            mParent.addView(frame, mLayoutParams);
            return new AgentWeb(webView);
        }
    }
}
