/*
 * Replacement for ChatKit (com.github.stfalcon:chatkit is not served): which holder class and
 * layout shows a message. Messages whose author id is the adapter's sender id are outcoming,
 * the others incoming; a registered content type whose checker accepts the message comes first,
 * then an image message (when image holders are set), then text.
 */
package com.stfalcon.chatkit.messages;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.stfalcon.chatkit.R;
import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.commons.models.MessageContentType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MessageHolders {

    private static final int VIEW_TYPE_TEXT = 1000;
    private static final int VIEW_TYPE_IMAGE = 1001;
    private static final int VIEW_TYPE_CONTENT = 2000;

    private Config incomingText = new Config(IncomingTextMessageViewHolder.class, R.layout.item_incoming_text_message);
    private Config outcomingText = new Config(OutcomingTextMessageViewHolder.class, R.layout.item_outcoming_text_message);
    /**
     * No image holders are set by default here, so image messages get the text holders until
     * setIncomingImageConfig is called; ChatKit's MessageHolders starts out with default image
     * holders and layouts.
     */
    private Config incomingImage;
    private Config outcomingImage;
    private final List<ContentType> contentTypes = new ArrayList<>();

    public MessageHolders setIncomingImageConfig(Class<? extends BaseMessageViewHolder> holder, int layout) {
        incomingImage = new Config(holder, layout);
        return this;
    }

    public MessageHolders setOutcomingImageConfig(Class<? extends BaseMessageViewHolder> holder, int layout) {
        outcomingImage = new Config(holder, layout);
        return this;
    }

    public MessageHolders registerContentType(byte type,
                                              Class<? extends BaseMessageViewHolder> incomingHolder, int incomingLayout,
                                              Class<? extends BaseMessageViewHolder> outcomingHolder, int outcomingLayout,
                                              ContentChecker checker) {
        contentTypes.add(new ContentType(type, new Config(incomingHolder, incomingLayout),
                new Config(outcomingHolder, outcomingLayout), checker));
        return this;
    }

    /** Positive for incoming, negative for outcoming. */
    @SuppressWarnings("unchecked")
    int getViewType(IMessage message, String senderId) {
        boolean outcoming = message.getUser() != null && senderId != null
                && senderId.equals(message.getUser().getId());
        int type = VIEW_TYPE_TEXT;
        for (int i = 0; i < contentTypes.size(); i++) {
            ContentType content = contentTypes.get(i);
            if (content.checker.hasContentFor(message, content.type)) {
                type = VIEW_TYPE_CONTENT + i;
                break;
            }
        }
        if (type == VIEW_TYPE_TEXT && incomingImage != null && message instanceof MessageContentType.Image
                && ((MessageContentType.Image) message).getImageUrl() != null) {
            type = VIEW_TYPE_IMAGE;
        }
        return outcoming ? -type : type;
    }

    BaseMessageViewHolder create(ViewGroup parent, int viewType) {
        boolean outcoming = viewType < 0;
        int type = Math.abs(viewType);
        Config config;
        if (type >= VIEW_TYPE_CONTENT) {
            ContentType content = contentTypes.get(type - VIEW_TYPE_CONTENT);
            config = outcoming ? content.outcoming : content.incoming;
        } else if (type == VIEW_TYPE_IMAGE) {
            config = outcoming ? outcomingImage : incomingImage;
        } else {
            config = outcoming ? outcomingText : incomingText;
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(config.layout, parent, false);
        try {
            return config.holder.getConstructor(View.class).newInstance(view);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + config.holder, e);
        }
    }

    public interface ContentChecker<MESSAGE extends IMessage> {
        boolean hasContentFor(MESSAGE message, byte type);
    }

    private static class Config {
        final Class<? extends BaseMessageViewHolder> holder;
        final int layout;

        Config(Class<? extends BaseMessageViewHolder> holder, int layout) {
            this.holder = holder;
            this.layout = layout;
        }
    }

    private static class ContentType {
        final byte type;
        final Config incoming;
        final Config outcoming;
        final ContentChecker checker;

        ContentType(byte type, Config incoming, Config outcoming, ContentChecker checker) {
            this.type = type;
            this.incoming = incoming;
            this.outcoming = outcoming;
            this.checker = checker;
        }
    }

    /**
     * Shows one message: its time (view messageTime) and, where the layout has the view
     * messageUserAvatar (incoming layouts), its author's avatar.
     */
    public abstract static class BaseMessageViewHolder<MESSAGE extends IMessage> extends RecyclerView.ViewHolder {
        protected ImageLoader imageLoader;
        protected TextView time;
        protected ImageView userAvatar;

        public BaseMessageViewHolder(View itemView) {
            super(itemView);
            time = itemView.findViewById(R.id.messageTime);
            userAvatar = itemView.findViewById(R.id.messageUserAvatar);
        }

        public void onBind(MESSAGE message) {
            if (time != null && message.getCreatedAt() != null) {
                time.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(message.getCreatedAt()));
            }
            if (userAvatar != null && imageLoader != null && message.getUser() != null) {
                imageLoader.loadImage(userAvatar, message.getUser().getAvatar());
            }
        }
    }

    /** Text in the view messageText. */
    abstract static class TextMessageViewHolder<MESSAGE extends IMessage> extends BaseMessageViewHolder<MESSAGE> {
        protected TextView text;

        TextMessageViewHolder(View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.messageText);
        }

        @Override
        public void onBind(MESSAGE message) {
            super.onBind(message);
            if (text != null) {
                text.setText(message.getText());
            }
        }
    }

    /** The picture, through the ImageLoader, in the view image. */
    abstract static class ImageMessageViewHolder<MESSAGE extends MessageContentType.Image>
            extends BaseMessageViewHolder<MESSAGE> {
        protected ImageView image;

        ImageMessageViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
        }

        @Override
        public void onBind(MESSAGE message) {
            super.onBind(message);
            if (image != null && imageLoader != null) {
                imageLoader.loadImage(image, message.getImageUrl());
            }
        }
    }

    public static class IncomingTextMessageViewHolder<MESSAGE extends IMessage> extends TextMessageViewHolder<MESSAGE> {
        public IncomingTextMessageViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class OutcomingTextMessageViewHolder<MESSAGE extends IMessage> extends TextMessageViewHolder<MESSAGE> {
        public OutcomingTextMessageViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class IncomingImageMessageViewHolder<MESSAGE extends MessageContentType.Image>
            extends ImageMessageViewHolder<MESSAGE> {
        public IncomingImageMessageViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class OutcomingImageMessageViewHolder<MESSAGE extends MessageContentType.Image>
            extends ImageMessageViewHolder<MESSAGE> {
        public OutcomingImageMessageViewHolder(View itemView) {
            super(itemView);
        }
    }
}
