/*
 * Text editing screen that shows the string passed in the content extra. The complete action sends
 * the edited text as a MsgEditText through BaseActivity.sendRequest and closes the screen, while
 * the home arrow closes it without sending.
 */
package com.rentevio.remote;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;

import com.rentevio.ik.msg.MsgEditText;

public class TextEditorActivity extends BaseActivity {

    private EditText editText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.activity_text_editor);

        // Set support action bar
        setSupportActionBar((Toolbar) findViewById(AppResources.IdRes.toolbar));
        // getSupportActionBar is not null here because the toolbar was installed just before.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        editText = findViewById(AppResources.IdRes.editText);
        Intent intent = getIntent();
        // When the extra is missing, the field is left as inflated.
        String content = intent.getStringExtra("content");
        if (content != null) {
            editText.setText(content);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(AppResources.MenuRes.menu_text_editor, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent replaces the current text only when it carries content; otherwise the edit
        // in progress stays.
        String content = intent.getStringExtra("content");
        if (content != null) {
            editText.setText(content);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();
        // Home is handled here as in BaseActivity, because this override does not pass that item
        // to the base version.
        if (id == android.R.id.home) {
            finish();
        } else if (id == AppResources.IdRes.action_complete) {
            // The text is sent even when empty, then the screen closes. sendRequest drops it if
            // no controller is available.
            String content = editText.getText().toString();
            MsgEditText text = new MsgEditText();
            text.content = content;
            sendRequest(text);// Send content
            finish();
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
}
