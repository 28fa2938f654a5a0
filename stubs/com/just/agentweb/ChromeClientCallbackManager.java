/*
 * Replacement for AgentWeb (com.just.agentweb:agentweb, not served by any registry): own code
 * over android.webkit.WebView under the library's public names, only the members this app calls.
 */
package com.just.agentweb;

import android.webkit.WebView;

public class ChromeClientCallbackManager {

    /** Told the title of each page the web view loads. */
    public interface ReceivedTitleCallback {
        void onReceivedTitle(WebView view, String title);
    }
}
