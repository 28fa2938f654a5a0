/*
 * Replacement for AgentWeb (com.just.agentweb:agentweb, not served by any registry): own code
 * over android.webkit.WebView under the library's public names, only the members this app calls.
 */
package com.just.agentweb;

import android.webkit.CookieManager;

public class AgentWebConfig {

    /** Hands the cookies of a Cookie header ("a=1; b=2") to the web views for that url. */
    public static void syncCookie(String url, String cookies) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                if (!cookie.trim().isEmpty()) {
                    cookieManager.setCookie(url, cookie.trim());
                }
            }
        }
        cookieManager.flush();
    }
}
