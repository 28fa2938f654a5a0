/*
 * Replacement for android-styled-dialogs (com.avast:android-styled-dialogs, not served by any
 * registry): own code under the library's public names, only the members this app calls.
 */
package com.avast.android.dialogs.iface;

/** Told when the positive button of a dialog is clicked; the target fragment or the activity. */
public interface IPositiveButtonDialogListener {
    void onPositiveButtonClicked(int requestCode);
}
