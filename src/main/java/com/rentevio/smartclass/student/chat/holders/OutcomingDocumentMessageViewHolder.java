/*
 * Shows a sent file message. After chatkit binds the text and time, the attachment supplies the
 * icon, name and size text. The message's progress then sets the bar and whether an error icon
 * follows the time.
 */
package com.rentevio.smartclass.student.chat.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rentevio.bdwmzz.student.R;
import com.rentevio.ik.filemanager.FileUtils;
import com.rentevio.smartclass.student.chat.model.ChatMessage;
import com.stfalcon.chatkit.messages.MessageHolders;

public class OutcomingDocumentMessageViewHolder extends MessageHolders.OutcomingTextMessageViewHolder<ChatMessage> {

    private ImageView ivIcon;
    private TextView tvName;
    private TextView tvSize;
    private ProgressBar progress;

    public OutcomingDocumentMessageViewHolder(View itemView) {
        super(itemView);
        progress = itemView.findViewById(R.id.progress);
        ivIcon = itemView.findViewById(com.stfalcon.chatkit.R.id.icon);
        tvName = itemView.findViewById(R.id.name);
        tvSize = itemView.findViewById(R.id.size);
    }

    @Override
    public void onBind(ChatMessage message) {
        super.onBind(message);
        // Every message routed to this holder must carry an attachment.
        final ChatMessage.Attachment attachment = message.getAttachment();

        ivIcon.setImageResource(attachment.getIconRes());
        tvName.setText(attachment.getName());
        tvSize.setText(FileUtils.formatSize(attachment.getSize()));

        int progress = message.getProgress();
        // -1 signals a failed send: the bar shows 0 and the error icon appears. Otherwise the
        // value, e.g. 80, is shown as is and the icon is removed, which matters for reused
        // holders.
        if (-1 == progress){
            this.progress.setProgress(0);
            time.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_chat_message_error, 0);
        }else {
            this.progress.setProgress(progress);
            time.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }
}
