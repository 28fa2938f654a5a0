/*
 * Replacement for android-styled-dialogs (com.avast:android-styled-dialogs, not served by any
 * registry): own code under the library's public names, only the members this app calls.
 */
package com.avast.android.dialogs.core;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.avast.android.dialogs.iface.ISimpleDialogCancelListener;

/**
 * A support DialogFragment whose dialog is made from the Builder that subclasses fill in
 * build(). Cancel is reported to ISimpleDialogCancelListener (target fragment, else activity).
 */
public abstract class BaseDialogFragment extends DialogFragment implements DialogInterface.OnShowListener {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = build(new Builder(getActivity())).create();
        Bundle args = getArguments();
        dialog.setCanceledOnTouchOutside(args == null || args.getBoolean(BaseDialogBuilder.ARG_CANCELABLE_ON_TOUCH_OUTSIDE, true));
        dialog.setOnShowListener(this);
        return dialog;
    }

    protected abstract Builder build(Builder initialBuilder);

    @Override
    public void onShow(DialogInterface dialog) {
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        ISimpleDialogCancelListener listener = getDialogListener(ISimpleDialogCancelListener.class);
        if (listener != null) {
            listener.onCancelled(getRequestCode());
        }
    }

    protected int getRequestCode() {
        Bundle args = getArguments();
        return args != null ? args.getInt(BaseDialogBuilder.ARG_REQUEST_CODE) : 0;
    }

    /** The target fragment if the builder set one, else the activity, when it is a {@code type}. */
    protected <T> T getDialogListener(Class<T> type) {
        Fragment target = getTargetFragment();
        Object host = target != null ? target : getActivity();
        return type.isInstance(host) ? type.cast(host) : null;
    }

    /** What the dialog shows: title, message, a custom view and a positive button. */
    public static class Builder {
        private final Context mContext;
        private CharSequence mTitle;
        private CharSequence mMessage;
        private View mView;
        private CharSequence mPositiveButtonText;
        private DialogInterface.OnClickListener mPositiveButtonListener;

        public Builder(Context context) {
            mContext = context;
        }

        public Context getContext() {
            return mContext;
        }

        public Builder setTitle(int titleId) {
            return setTitle(mContext.getText(titleId));
        }

        public Builder setTitle(CharSequence title) {
            mTitle = title;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            mMessage = message;
            return this;
        }

        public Builder setView(View view) {
            mView = view;
            return this;
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            mPositiveButtonText = text;
            mPositiveButtonListener = listener;
            return this;
        }

        public AlertDialog create() {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                    .setTitle(mTitle)
                    .setMessage(mMessage)
                    .setView(mView);
            if (mPositiveButtonText != null) {
                builder.setPositiveButton(mPositiveButtonText, mPositiveButtonListener);
            }
            return builder.create();
        }
    }
}
