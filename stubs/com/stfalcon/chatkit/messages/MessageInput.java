/*
 * Replacement for ChatKit (com.github.stfalcon:chatkit is not served): the line under the
 * messages, with an attachment button, the text field and a send button (enabled while there is
 * text). A submitted text that the InputListener accepts is cleared.
 */
package com.stfalcon.chatkit.messages;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.stfalcon.chatkit.R;

public class MessageInput extends LinearLayout {

    private final EditText messageInput;
    private final View sendButton;
    private InputListener inputListener;
    private AttachmentsListener attachmentsListener;

    public MessageInput(Context context) {
        this(context, null);
    }

    public MessageInput(Context context, AttributeSet attrs) {
        // No ChatKit styling attribute in attrs is read here, as attrs only reaches LinearLayout;
        // ChatKit's MessageInput parses them, including whether the attachment button is shown.
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_message_input, this, true);
        messageInput = findViewById(R.id.messageInput);
        sendButton = findViewById(R.id.messageSendButton);
        sendButton.setEnabled(false);
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                sendButton.setEnabled(s.toString().trim().length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        sendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (inputListener != null && inputListener.onSubmit(messageInput.getText())) {
                    messageInput.setText("");
                }
            }
        });
        findViewById(R.id.attachmentButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (attachmentsListener != null) {
                    attachmentsListener.onAddAttachments();
                }
            }
        });
    }

    public void setInputListener(InputListener listener) {
        this.inputListener = listener;
    }

    public void setAttachmentsListener(AttachmentsListener listener) {
        this.attachmentsListener = listener;
    }

    public interface InputListener {
        boolean onSubmit(CharSequence input);
    }

    public interface AttachmentsListener {
        void onAddAttachments();
    }
}
