/*
 * Holds one chat message for the chatkit list: id, text, sender, creation time, optional image,
 * attachment and transfer state (progress, local path, remote URL, upload and download ids). The
 * view holders read getAttachment and getProgress to draw file rows and failure marks. Identity is
 * the message id alone. Creation times from the short constructor strictly increase across all
 * instances.
 */
package com.rentevio.smartclass.student.chat.model;

import android.net.Uri;

import com.rentevio.ik.filemanager.FileUtils;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.commons.models.IUser;
import com.stfalcon.chatkit.commons.models.MessageContentType;

import java.io.File;
import java.util.Date;

/**
 * 聊天消息
 * {@link MessageContentType} 表示消息可以包含文本/图像。
 * {@link MessageContentType.Image} 表示消息可以包含图像。
 */
public class ChatMessage implements IMessage, MessageContentType, MessageContentType.Image {

    private String messageId;
    private String text;
    private ChatMember sender;
    private ChatMember recipient;
    private Date createdAt;
    private ImageSource imageSource;
    private boolean read;
    private Attachment attachment;
    /**
     * Starts at 0 until setProgress is called; the holders pass any value other than -1 straight
     * to a ProgressBar.
     */
    private int progress;
    private String localPath;
    private String remoteUrl;
    private String uploadId;
    private String downloadId;

    /**
     * Shared by every message built with the short constructor and guarded by nextCreatedAt's
     * class lock.
     */
    private static long lastCreatedAt;

    public ChatMessage(String messageId, ChatMember sender, String text) {
        this(messageId, sender, text, nextCreatedAt());
    }

    /** Now, but after the previous message: history is paged by creation time, so no two share one. */
    private static synchronized Date nextCreatedAt() {
        // Example: a last value of 1000 and a clock of 1000 give 1001; if the clock then reads
        // 5000, 5000 is used. A clock that moves backwards still yields last + 1.
        lastCreatedAt = Math.max(System.currentTimeMillis(), lastCreatedAt + 1);
        return new Date(lastCreatedAt);
    }

    /**
     * Uses createdAt as given, e.g. from history, and leaves lastCreatedAt untouched.
     */
    public ChatMessage(String messageId, ChatMember sender, String text, Date createdAt) {
        this.messageId = messageId;
        this.text = text;
        this.sender = sender;
        this.createdAt = createdAt;
    }

    @Override
    public String getId() {
        return messageId;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public String getImageUrl() {
        // Null when no ImageSource was set, so the message carries no image URL.
        return imageSource == null ? null : imageSource.url;
    }

    @Override
    public IUser getUser() {
        return getAuthor();
    }

    @Override
    public Date getCreatedAt() {
        return createdAt;
    }

    @Override
    public int hashCode() {
        // Hash and equality both use messageId only, so a copy with new text or progress counts as
        // the same message; messageId must be non-null.
        return messageId.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ChatMessage) {
            ChatMessage m = (ChatMessage) obj;
            return m.messageId.equals(messageId);
        }
        // For any other type or null this is Object identity, which is false because obj is not
        // this ChatMessage.
        return super.equals(obj);
    }

    public ChatMember getAuthor() {
        return sender;
    }

    public ChatMember getRecipient() {
        return recipient;
    }

    public void setRecipient(ChatMember recipient) {
        this.recipient = recipient;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setRemoteUrl(String remoteUrl) {
        this.remoteUrl = remoteUrl;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    /**
     * -1表示发送/接收失败
     */
    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setImage(ImageSource imageSource) {
        this.imageSource = imageSource;
    }

    public void markRead() {
        this.read = true;
    }

    /**
     * A new message is unread until markRead; nothing here sets it back.
     */
    public boolean isUnread() {
        return !read;
    }

    /** The upload task that sends this message's image or file; null when none runs. */
    public void setUploadId(String uploadId) {
        this.uploadId = uploadId;
    }

    /** The download of this message's attachment; null when none runs. */
    public String getDownloadId() {
        return downloadId;
    }

    public void setDownloadId(String downloadId) {
        this.downloadId = downloadId;
    }

    public void setAttachment(Attachment attachment) {
        this.attachment = attachment;
    }

    public Attachment getAttachment() {
        return attachment;
    }

    public static class ImageSource {
        private String url;

        public ImageSource(String url) {
            this.url = url;
        }
    }

    public static class Attachment {
        private String url;
        private long size;
        private int iconRes;
        private String name;
        private File file;

        public Attachment(String url, long size) {
            this.url = url;
            this.size = size;

            // The name is the URL's last path segment, e.g. a path ending in /files/notes.pdf
            // gives notes.pdf. Its extension picks the icon once, here.
            Uri uri = Uri.parse(url);
            name = uri.getLastPathSegment();
            iconRes = FileUtils.getIconForExtension(FileUtils.getExtension(name));
        }

        public int getIconRes() {
            return iconRes;
        }

        /**
         * file stays null until setFile is called.
         */
        public void setFile(File file) {
            this.file = file;
        }

        public String getUrl() {
            return url;
        }

        public String getName() {
            return name;
        }

        public long getSize() {
            return size;
        }

        public File getFile() {
            return file;
        }
    }
}
