/*
 * Shows a received image message with chatkit's own image binding and adds one step: a progress of
 * -1 puts an error icon to the right of the time, and any other value clears it so a reused holder
 * shows none.
 */
package com.rentevio.smartclass.student.chat.holders;

import android.view.View;

import com.rentevio.bdwmzz.student.R;
import com.rentevio.smartclass.student.chat.model.ChatMessage;
import com.stfalcon.chatkit.messages.MessageHolders;

public class IncomingImageMessageViewHolder extends MessageHolders.IncomingImageMessageViewHolder<ChatMessage> {

    public IncomingImageMessageViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void onBind(ChatMessage message) {
        super.onBind(message);

        int progress = message.getProgress();
        if (-1 == progress) {
            time.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_chat_message_error, 0);
        } else {
            time.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }
}
