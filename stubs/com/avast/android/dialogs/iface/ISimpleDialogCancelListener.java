/*
 * Replacement for android-styled-dialogs (com.avast:android-styled-dialogs, not served by any
 * registry): own code under the library's public names, only the members this app calls.
 */
package com.avast.android.dialogs.iface;

/** Told when a dialog is cancelled (back key, touch outside); the target fragment or the activity. */
public interface ISimpleDialogCancelListener {
    void onCancelled(int requestCode);
}
