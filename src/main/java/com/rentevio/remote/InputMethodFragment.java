/*
 * Relays soft-keyboard typing to the remote side. Inserted text is sent as MsgInputText, replaced
 * characters are sent as backspace key events, and the DEL and ENTER keys are sent as remote key
 * codes. When the window gains focus the keyboard is shown after 500 ms. When focus is lost the
 * keyboard is hidden and the hosting fragment or activity is asked to close.
 */
package com.rentevio.remote;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.rentevio.ik.msg.MsgInputText;
import com.rentevio.ik.msg.MsgKeyEventEx;

public class InputMethodFragment extends ServiceAwareFragment implements TextWatcher, View.OnKeyListener {
    /**
     * Kept as a field so hideKeyboard can cancel a pending show before it fires.
     */
    private Runnable showKeyboardTask = new Runnable() {
        @Override
        public void run() {
            inputMethodManager.showSoftInput(editText, 0);
        }
    };
    private EditText editText;
    private InputMethodManager inputMethodManager;

    private void sendText(String text) {
        sendRequest(new MsgInputText(text));
    }

    private void scheduleShowKeyboard() {
        AppGlobals.getMainHandler().postDelayed(showKeyboardTask, 500);
    }

    private void hideKeyboard() {
        AppGlobals.getMainHandler().removeCallbacks(showKeyboardTask);
        inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    // Remote key code for backspace
    private void sendBackspace() {
        sendRequest(new MsgKeyEventEx(8));
    }

    // Remote key code for enter
    private void sendEnter() {
        sendRequest(new MsgKeyEventEx(13));
    }

    /**
     * A parent fragment that implements InputMethodHost takes priority over the activity; if
     * neither does, nothing is closed.
     */
    private void dismissParentIfNeeded() {
        FragmentActivity activity = getActivity();
        Fragment parentFragment = getParentFragment();
        if (parentFragment != null && parentFragment instanceof InputMethodFragment.InputMethodHost) {
            ((InputMethodFragment.InputMethodHost) parentFragment).close();
        } else if (activity != null && activity instanceof InputMethodFragment.InputMethodHost) {
            ((InputMethodFragment.InputMethodHost) activity).close();
        }
    }

    @Override
    protected void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            scheduleShowKeyboard();
        } else {
            hideKeyboard();
            dismissParentIfNeeded();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(AppResources.LayoutRes.fragment_inputmethod, container, false);

        inputMethodManager = (InputMethodManager) inflater.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        editText = root.findViewById(AppResources.IdRes.editText);
        editText.addTextChangedListener(this);
        editText.setOnKeyListener(this);
        // Focus goes to the field so the delayed showSoftInput targets it.
        editText.requestFocus();

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only the text watcher is removed; the key listener stays on the view.
        editText.removeTextChangedListener(this);
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only DEL and ENTER are consumed, on both down and up, so the field never handles them
        // itself. Only the up event sends a key.
        boolean handled = true;
        int action = event.getAction();
        switch (keyCode) {
            case KeyEvent.KEYCODE_DEL:
                if (KeyEvent.ACTION_UP == action) {
                    Log.i("inputmethod", "退格");
                    // Clearing the field fires onTextChanged with count 0, which sends nothing, so
                    // only the backspace key is sent.
                    editText.setText("");
                    sendBackspace();
                }
                break;
            case KeyEvent.KEYCODE_ENTER:
                if (KeyEvent.ACTION_UP == action) {
                    Log.i("inputmethod", "回车");
                    editText.setText("");
                    sendEnter();
                }
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Pure deletions (count 0) send nothing here. For example, a keyboard replacing "teh" with
        // "the" gives before 3 and count 3: three backspaces are sent, then "the".
        if (count > 0) {
            while (before-- > 0) {
                Log.i("inputmethod", "退格");
                sendBackspace();
            }
            String text = s.subSequence(start, start + count).toString();
            sendText(text);
            Log.i("inputmethod", text);
        }
    }

    /**
     * Implemented by the parent fragment or activity; it is asked to close when the field loses
     * window focus.
     */
    public interface InputMethodHost {
        boolean close();
    }
}
