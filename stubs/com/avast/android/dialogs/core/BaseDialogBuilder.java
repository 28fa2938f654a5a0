/*
 * Replacement for android-styled-dialogs (com.avast:android-styled-dialogs, not served by any
 * registry): own code under the library's public names, only the members this app calls.
 */
package com.avast.android.dialogs.core;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * Collects what a dialog fragment needs, puts it into the fragment's arguments and shows it.
 * Subclasses add their own arguments in prepareArguments and return themselves from self().
 */
public abstract class BaseDialogBuilder<T extends BaseDialogBuilder<T>> {
    static final String ARG_REQUEST_CODE = "request_code";
    static final String ARG_CANCELABLE_ON_TOUCH_OUTSIDE = "cancelable_on_touch_outside";

    protected final Context mContext;
    protected final FragmentManager mFragmentManager;
    protected final Class<? extends BaseDialogFragment> mClass;

    private Fragment mTargetFragment;
    private int mRequestCode;
    private String mTag = "dialog";
    private boolean mCancelable = true;
    private boolean mCancelableOnTouchOutside = true;

    public BaseDialogBuilder(Context context, FragmentManager fragmentManager, Class<? extends BaseDialogFragment> clazz) {
        mContext = context;
        mFragmentManager = fragmentManager;
        mClass = clazz;
    }

    protected abstract T self();

    protected abstract Bundle prepareArguments();

    public T setCancelable(boolean cancelable) {
        mCancelable = cancelable;
        return self();
    }

    public T setCancelableOnTouchOutside(boolean cancelable) {
        mCancelableOnTouchOutside = cancelable;
        return self();
    }

    /** The fragment told about the dialog's buttons and cancel instead of the activity. */
    public T setTargetFragment(Fragment fragment, int requestCode) {
        mTargetFragment = fragment;
        mRequestCode = requestCode;
        return self();
    }

    public T setRequestCode(int requestCode) {
        mRequestCode = requestCode;
        return self();
    }

    public T setTag(String tag) {
        mTag = tag;
        return self();
    }

    public DialogFragment show() {
        Bundle args = prepareArguments();
        args.putInt(ARG_REQUEST_CODE, mRequestCode);
        args.putBoolean(ARG_CANCELABLE_ON_TOUCH_OUTSIDE, mCancelableOnTouchOutside);
        BaseDialogFragment fragment = (BaseDialogFragment) Fragment.instantiate(mContext, mClass.getName(), args);
        if (mTargetFragment != null) {
            fragment.setTargetFragment(mTargetFragment, mRequestCode);
        }
        fragment.setCancelable(mCancelable);
        fragment.show(mFragmentManager, mTag);
        return fragment;
    }
}
