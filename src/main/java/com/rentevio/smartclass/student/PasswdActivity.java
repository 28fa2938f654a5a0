/*
 * Lets the student change their password. The typed old password is checked locally against the
 * one SmartClassApi holds, and the two new entries must match and be non-empty before
 * changePassword is called with this activity as the callback. While typing, the submit view is
 * marked activated only when all three fields have text; clicks are still handled either way. The
 * API callbacks drive what the user sees: onStart disables submit, onFailure re-enables it and
 * shows a toast, and onSuccess hides the form frame and shows the done frame.
 */
package com.rentevio.smartclass.student;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.rentevio.bdwmzz.student.R;
import com.rentevio.smartclass.student.api.SmartClassApi;

/**
 * Registers itself as the text watcher on all three fields and as the API callback for the
 * password change request.
 */
public class PasswdActivity extends BaseActivity implements TextWatcher, SmartClassApi.ApiCallback{
    private EditText oldPassword, newPassword1, newPassword2;
    private View submitButton;
    private View formFrame, doneFrame;

    /**
     * Runs on a button click or on any editor action in the second new-password field. Inputs are
     * trimmed before comparing. A wrong old password sets the error on that field and stops there,
     * so the new passwords are not checked. For example, "abc " and "abc" both trim to "abc" and
     * are accepted, while two empty fields fail the length check.
     */
    private void submit() {
        String oldPwd = oldPassword.getText().toString().trim();
        String appPwd = SmartClassApi.getInstance().getPassword();
        if (!oldPwd.equals(appPwd)) {
            oldPassword.setError(getString(R.string.toast_password_error));
        } else {
            String newpwd1 = newPassword1.getText().toString().trim();
            String newpwd2 = newPassword2.getText().toString().trim();
            if (newpwd1.equals(newpwd2) && newpwd1.length() > 0) {
                // The first argument 2 is passed through unchanged; the result arrives later
                // through onStart, onSuccess or onFailure below.
                SmartClassApi.getInstance().changePassword(2, newpwd1, this);
            } else {
                newPassword2.setError(getString(R.string.toast_password_not_match));
            }
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.student_activity_passwd);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            // The title text view is found inside the toolbar by an id from another library's
            // resources, and it receives the activity title because the action bar's own title is
            // turned off on the line above.
            final TextView title = toolbar.findViewById(com.stfalcon.chatkit.R.id.title);
            title.setText(getTitle());
        }

        oldPassword = findViewById(R.id.oldPassword);
        newPassword1 = findViewById(R.id.newPassword1);
        newPassword2 = findViewById(R.id.newPassword2);
        submitButton = findViewById(R.id.submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        // When focus leaves the old-password field, the same check as submit runs, so a wrong
        // password is flagged before the user reaches the submit button.
        oldPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    final String pwd = oldPassword.getText().toString().trim();
                    final String appPwd = SmartClassApi.getInstance().getPassword();
                    if (!pwd.equals(appPwd)) {
                        oldPassword.setError(getString(R.string.toast_password_error));
                    }
                }
            }
        });
        // Submits for any action id and returns true, so the editor action is always consumed.
        newPassword2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                submit();
                return true;
            }
        });
        formFrame = findViewById(R.id.frame1);
        doneFrame = findViewById(R.id.frame2);

        // Registered only after every field and the submit view are found, because onTextChanged
        // reads all of them.
        oldPassword.addTextChangedListener(this);
        newPassword1.addTextChangedListener(this);
        newPassword2.addTextChangedListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the watcher that was attached in onCreate.
        oldPassword.removeTextChangedListener(this);
        newPassword1.removeTextChangedListener(this);
        newPassword2.removeTextChangedListener(this);
    }

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

    }

    /**
     * Checks the three fields in order and returns at the first one that is empty after trimming,
     * so text made only of spaces counts as empty. Only the activated state changes here; enabled
     * is left to the request callbacks.
     */
    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
        String oldPwd = oldPassword.getText().toString().trim();
        if (oldPwd.length() == 0) {
            submitButton.setActivated(false);
            return;
        }

        String newPwd1 = newPassword1.getText().toString().trim();
        if (newPwd1.length() == 0) {
            submitButton.setActivated(false);
            return;
        }

        String newPwd2 = newPassword2.getText().toString().trim();
        if (newPwd2.length() == 0) {
            submitButton.setActivated(false);
            return;
        }

        submitButton.setActivated(true);
    }

    @Override
    public void afterTextChanged(final Editable s) {

    }

    @Override
    public void onSuccess(final int api, final String msg) {
        // The frame swap is routed through runWhenResumed from the base class, so it goes through
        // that deferral rather than touching views directly.
        runWhenResumed(new Runnable() {
            @Override
            public void run() {
                formFrame.setVisibility(View.GONE);
                doneFrame.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onFailure(final int api, final String msg) {
        runWhenResumed(new Runnable() {
            @Override
            public void run() {
                submitButton.setEnabled(true);
            }
        });
        // The toast is shown at once, not deferred. When the server gives no message, the generic
        // failure string is used instead.
        if (msg != null) {
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, R.string.toast_passwd_failure, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onStart(final int api) {
        runWhenResumed(new Runnable() {
            @Override
            public void run() {
                submitButton.setEnabled(false);
            }
        });
    }
}
