/*
 * Replacement for android-styled-dialogs (com.avast:android-styled-dialogs, not served by any
 * registry): own code under the library's public names, only the members this app calls.
 */
package com.avast.android.dialogs.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.avast.android.dialogs.core.BaseDialogBuilder;
import com.avast.android.dialogs.core.BaseDialogFragment;
import com.avast.android.dialogs.iface.IPositiveButtonDialogListener;

/**
 * Dialog with a title, a message and a positive button. A click on the button is reported to
 * IPositiveButtonDialogListener (target fragment, else activity). Subclasses add a view in build.
 */
public class SimpleDialogFragment extends BaseDialogFragment {
    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_POSITIVE_BUTTON = "positive_button";

    public static SimpleDialogBuilder createBuilder(Context context, FragmentManager fragmentManager) {
        return new SimpleDialogBuilder(context, fragmentManager, SimpleDialogFragment.class);
    }

    @Override
    protected Builder build(Builder builder) {
        Bundle args = getArguments();
        if (args == null) {
            return builder;
        }
        if (args.containsKey(ARG_TITLE)) {
            builder.setTitle(args.getCharSequence(ARG_TITLE));
        }
        if (args.containsKey(ARG_MESSAGE)) {
            builder.setMessage(args.getCharSequence(ARG_MESSAGE));
        }
        if (args.containsKey(ARG_POSITIVE_BUTTON)) {
            builder.setPositiveButton(args.getCharSequence(ARG_POSITIVE_BUTTON), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    IPositiveButtonDialogListener listener = getDialogListener(IPositiveButtonDialogListener.class);
                    if (listener != null) {
                        listener.onPositiveButtonClicked(getRequestCode());
                    }
                }
            });
        }
        return builder;
    }

    public static class SimpleDialogBuilder extends BaseDialogBuilder<SimpleDialogBuilder> {
        private CharSequence mTitle;
        private CharSequence mMessage;
        private CharSequence mPositiveButtonText;

        protected SimpleDialogBuilder(Context context, FragmentManager fragmentManager, Class<? extends SimpleDialogFragment> clazz) {
            super(context, fragmentManager, clazz);
        }

        @Override
        protected SimpleDialogBuilder self() {
            return this;
        }

        public SimpleDialogBuilder setTitle(int titleResourceId) {
            mTitle = mContext.getText(titleResourceId);
            return self();
        }

        public SimpleDialogBuilder setMessage(int messageResourceId) {
            mMessage = mContext.getText(messageResourceId);
            return self();
        }

        public SimpleDialogBuilder setPositiveButtonText(int textResourceId) {
            mPositiveButtonText = mContext.getText(textResourceId);
            return self();
        }

        @Override
        protected Bundle prepareArguments() {
            Bundle args = new Bundle();
            if (mTitle != null) {
                args.putCharSequence(ARG_TITLE, mTitle);
            }
            if (mMessage != null) {
                args.putCharSequence(ARG_MESSAGE, mMessage);
            }
            if (mPositiveButtonText != null) {
                args.putCharSequence(ARG_POSITIVE_BUTTON, mPositiveButtonText);
            }
            return args;
        }
    }
}
