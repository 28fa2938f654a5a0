/*
 * Gathers static helpers that share no state. They hash a password into lowercase hex, name files
 * by timestamp, tint drawables from a color resource or a theme attribute through one shared tint
 * step, build resource Uris and ids, and rewrite a Uri's query. Each Context argument is used only
 * during its call.
 */
package com.rentevio.common.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.TypedValue;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Small helpers the screens share: the password's form on the wire, new file names, tinted
 * drawables and resource look-ups.
 */
public final class PasswordEncoder {

    private PasswordEncoder() {
    }

    /** The password as the portal takes it: lowercase hex MD5 of its UTF-8 bytes; null gives "". */
    public static String encode(String password) {
        if (password == null) {
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Masking with 0xff turns a signed byte into 0..255, so -1 gives "ff" and 10 gives
                // "0a". The 16-byte digest therefore always gives 32 characters.
                hex.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this branch is not expected; the checked
            // exception is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    /** A file name (without extension) from the current time, e.g. "Photo_20261216_101500_123". */
    public static String newFileName(String prefix) {
        // A new formatter is made on each call because a SimpleDateFormat must not be shared
        // between threads. A prefix is joined with no separator, and null gives only the time.
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        return prefix == null ? time : prefix + time;
    }

    /** The drawable tinted with a color resource (a plain color or a color state list). */
    public static Drawable getTintedDrawable(Context context, int drawableRes, int colorRes) {
        return tint(context, drawableRes, ContextCompat.getColorStateList(context, colorRes));
    }

    /** The drawable tinted with the color a theme attribute (such as colorAccent) gives. */
    public static Drawable tintDrawable(Context context, int drawableRes, int attrRes) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attrRes, value, true);
        // With resolveRefs true, an attribute that points at a color resource leaves that id in
        // resourceId, and it is loaded as a state list. An inline color leaves resourceId at 0 and
        // the ARGB value in data. A theme lacking the attribute leaves both at 0, which gives a
        // transparent tint.
        ColorStateList color = value.resourceId != 0
                ? ContextCompat.getColorStateList(context, value.resourceId)
                : ColorStateList.valueOf(value.data);
        return tint(context, drawableRes, color);
    }

    private static Drawable tint(Context context, int drawableRes, ColorStateList color) {
        // mutate gives this drawable its own state, so the tint does not spread to other drawables
        // loaded from the same resource. wrap lets DrawableCompat apply tint lists on older
        // platforms.
        Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, drawableRes).mutate());
        DrawableCompat.setTintList(drawable, color);
        return drawable;
    }

    /** android.resource://package/type/name for a resource id. */
    public static Uri resourceUri(Context context, int resId) {
        Resources res = context.getResources();
        // The package, type and entry names come from the resource table, for example
        // package/drawable/ic_photo, so the Uri names the resource rather than its numeric id.
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                .authority(res.getResourcePackageName(resId))
                .appendPath(res.getResourceTypeName(resId))
                .appendPath(res.getResourceEntryName(resId))
                .build();
    }

    /** The id of an app resource found by name, or 0 when there is none. */
    public static int getResourceId(Context context, String name, String type) {
        // Looks only in the app's own package. A bare name needs its type, such as "drawable" or
        // "string".
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /** The uri with the query parameter set, replacing an earlier value of the same key. */
    public static Uri appendQueryParam(Uri uri, String key, String value) {
        // Rebuilds the query: clearQuery empties it, every other key is copied back with all its
        // values in first-seen order, and the key goes last. From ?a=1&b=2&a=3 with key a and
        // value 9 the result is ?b=2&a=9. A null value simply removes a.
        Uri.Builder builder = uri.buildUpon().clearQuery();
        for (String name : uri.getQueryParameterNames()) {
            if (!name.equals(key)) {
                for (String v : uri.getQueryParameters(name)) {
                    builder.appendQueryParameter(name, v);
                }
            }
        }
        if (value != null) {
            builder.appendQueryParameter(key, value);
        }
        return builder.build();
    }
}
