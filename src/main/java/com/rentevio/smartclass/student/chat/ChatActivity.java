/*
 * Runs one chat screen: a private chat when the "talk_with" extra holds a member, otherwise the
 * room chat. Between onPostResume and onPause the activity is registered with the
 * StudentController, which then calls back with room changes, new messages, message updates and
 * unread counts. Messages are paged backwards in pages of 10 using oldestMessageDate as a cursor
 * and shown through a ChatKit adapter. Attachments start from a dialog that opens a picker under
 * request code 11 or 12, and onActivityResult sends the result through the controller. In room
 * mode, a popup lists the members with their unread badges.
 */
package com.rentevio.smartclass.student.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.bingoogolapple.badgeview.BGABadgeImageView;
import cn.bingoogolapple.badgeview.BGABadgeTextView;
import cn.bingoogolapple.badgeview.BGABadgeable;
import cn.bingoogolapple.badgeview.BGADragDismissDelegate;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.rentevio.bdwmzz.student.R;
import com.rentevio.common.bitmap.MaskTransformation;
import com.rentevio.ik.filemanager.FileViewer;
import com.rentevio.smartclass.student.App;
import com.rentevio.smartclass.student.BaseActivity;
import com.rentevio.smartclass.student.album.ImagePicker;
import com.rentevio.smartclass.student.chat.holders.IncomingDocumentMessageViewHolder;
import com.rentevio.smartclass.student.chat.holders.IncomingImageMessageViewHolder;
import com.rentevio.smartclass.student.chat.holders.OutcomingDocumentMessageViewHolder;
import com.rentevio.smartclass.student.chat.holders.OutcomingImageMessageViewHolder;
import com.rentevio.smartclass.student.chat.model.ChatMember;
import com.rentevio.smartclass.student.chat.model.ChatMessage;
import com.rentevio.smartclass.student.StudentController;
import com.rentevio.smartclass.student.MessageListener;
import com.rentevio.smartclass.student.ProgressListener;
import com.rentevio.smartclass.student.api.FileOpener;
import com.rentevio.smartclass.student.api.SmartClassApi;
import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.messages.MessageHolders;
import com.stfalcon.chatkit.messages.MessageInput;
import com.stfalcon.chatkit.messages.MessagesList;
import com.stfalcon.chatkit.messages.MessagesListAdapter;

import java.io.File;
import java.util.Date;
import java.util.List;

public class ChatActivity extends BaseActivity implements DialogInterface.OnClickListener, MessageListener, ProgressListener, MessageInput.AttachmentsListener, MessageInput.InputListener {
    /**
     * Passed to the adapter as the sender id, so it decides which side of the list a message is
     * drawn on. It is also compared with an author id to decide how an attachment is opened.
     */
    private String selfId;
    /**
     * Null means room chat, non-null means a private chat. It is passed unchanged to every load
     * and send call on the controller.
     */
    private ChatMember talkWith;
    /**
     * Stays null until the first onRoomChanged with a room id, so until then the members button
     * shows nothing.
     */
    private ChatMember[] members;

    private BGABadgeImageView membersButton;
    private TextView unreadView;
    private MessagesList messagesList;
    private MessagesListAdapter<ChatMessage> messagesAdapter;
    private PopupWindow membersPopup;

    /**
     * Paging cursor: each load asks for messages before this date. It starts at the current time
     * so the first page is the newest 10, and it is reset to now whenever the list is rebuilt.
     */
    private Date oldestMessageDate = new Date();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final SmartClassApi classApi = SmartClassApi.getInstance();
        selfId = classApi.getUserId();
        // May be null, which puts every later branch into room mode.
        talkWith = getIntent().getParcelableExtra("talk_with");

        setContentView(R.layout.student_activity_chat);

        // 标题
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);

            // The title view is looked up inside the toolbar by the chat library's id, not by an
            // id from this app's layout.
            final TextView title = toolbar.findViewById(com.stfalcon.chatkit.R.id.title);
            if (talkWith != null) {
                title.setText(talkWith.getName());
            } else {
                title.setText(R.string.my_chat);
            }
        }

        // 朋友列表按钮
        membersButton = findViewById(R.id.members);
        // The member list only makes sense in room mode, so the button is hidden in a private
        // chat.
        membersButton.setVisibility(talkWith != null ? View.GONE : View.VISIBLE);
        membersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMembersPopup(v);
            }
        });

        // 未读消息
        unreadView = findViewById(R.id.unreadMessage);
        unreadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the unread banner keeps pulling older pages until nothing is left
                // unread.
                loadPreviousMessages();
            }
        });

        messagesList = findViewById(R.id.messagesList);
        // Must run after messagesList and selfId are set, because the adapter is built with selfId
        // and attached to that list.
        setupMessageList();

        MessageInput input = findViewById(R.id.input);
        input.setInputListener(this);
        input.setAttachmentsListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the popup so its window is not left showing over a finished activity.
        dismissMembersPopup();
    }

    @Override
    protected void onPause() {
        super.onPause();
        final StudentController controller = App.getRemoteService();
        if (controller != null) {
            // Puts null in place of this activity, pairing with the registration in onPostResume
            // so callbacks only arrive while the screen is in the foreground.
            controller.addChatListener(null);
            controller.addProgressListener(null);
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        final StudentController controller = App.getRemoteService();
        if (controller != null) {
            controller.addChatListener(this);
            controller.addProgressListener(this);
        }
    }

    private void showMembersPopup(View anchor) {
        if (members != null) {
            // 200dp converted to pixels; for example, a density of 2.0 gives a 400 px wide popup.
            int width = Math.round(200 * getResources().getDisplayMetrics().density);
            ListView listView = new ListView(this);
            listView.setAdapter(new MemberAdapter(members));
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    dismissMembersPopup();
                    // The popup is dismissed first; the member is then read back from the adapter
                    // at the tapped position.
                    onMemberSelected((ChatMember) parent.getAdapter().getItem(position));
                }
            });
            // Passing true makes the popup focusable, so it takes touches while it is shown.
            membersPopup = new PopupWindow(listView, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            membersPopup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            membersPopup.setOutsideTouchable(false);
            membersPopup.setTouchable(true);
            membersPopup.showAsDropDown(anchor, 0, 0);
        }
    }

    private void onMemberSelected(ChatMember member) {
        if (!selfId.equals(member.getId())) {
        }
    }

    private void setupMessageList() {
        // Images use the built-in image holders, while content type 1 maps documents to custom
        // incoming and outgoing layouts.
        MessageHolders holders = new MessageHolders()
                .setIncomingImageConfig(
                        IncomingImageMessageViewHolder.class,
                        R.layout.item_custom_incoming_image_message)
                .setOutcomingImageConfig(
                        OutcomingImageMessageViewHolder.class,
                        R.layout.item_custom_outcoming_image_message)
                .registerContentType(
                        (byte) 1,
                        IncomingDocumentMessageViewHolder.class,
                        R.layout.item_custom_incoming_document_message,
                        OutcomingDocumentMessageViewHolder.class,
                        R.layout.item_custom_outcoming_document_message,
                        new MessageHolders.ContentChecker<ChatMessage>() {
                            @Override
                            public boolean hasContentFor(ChatMessage message, byte type) {
                                // Only type 1 is known: a message counts as a document when it has
                                // an attachment with a URL, and any other type is rejected.
                                switch (type) {
                                    case 1:
                                        ChatMessage.Attachment attachment = message.getAttachment();
                                        return attachment != null && attachment.getUrl() != null;
                                }
                                return false;
                            }
                        });
        messagesAdapter = new MessagesListAdapter<>(selfId, holders, new ImageLoader() {
            @Override
            public void loadImage(ImageView imageView, String url) {
                // Images are fitted inside the view, and a failed load shows the error drawable.
                RequestOptions options = new RequestOptions()
                        .centerInside()
                        .error(R.drawable.ic_load_image_error);
                Glide.with(imageView.getContext())
                        .load(url)
                        .apply(options)
                        .into(imageView);
            }
        });
        messagesAdapter.setLoadMoreListener(new MessagesListAdapter.OnLoadMoreListener() {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // The load is deferred through runWhenResumed instead of running inside the
                // adapter's callback.
                runWhenResumed(new Runnable() {
                    @Override
                    public void run() {
                        loadMoreMessages();
                    }
                });
            }
        });
        messagesAdapter.setOnMessageViewClickListener(new MessagesListAdapter.OnMessageViewClickListener() {
            @Override
            public void onMessageViewClick(View view, IMessage message) {
                openMessage(view, (ChatMessage) message);
            }

            void openMessage(View v, ChatMessage message) {
                // An image URL wins over an attachment; a message with neither does nothing when
                // tapped.
                if (message.getImageUrl() != null) {
                    FileOpener.showPhotoWall(v.getContext(), new String[]{message.getImageUrl()}, 0);
                } else if (message.getAttachment() != null) {
                    // 如果是我自己的消息，就用打开文件的方式
                    if (message.getAuthor().getId().equals(selfId)) {
                        Uri uri = Uri.parse(message.getAttachment().getUrl());
                        FileOpener.open(v.getContext(), uri);
                    } else {
                        // 如果是别人的消息
                        File f = message.getAttachment().getFile();
                        if (f != null && f.exists()) {
                            Uri uri = Uri.fromFile(f);
                            FileOpener.open(v.getContext(), uri);
                        } else {
                            StudentController controller = App.getRemoteService();
                            if (controller != null) {
                                controller.downloadAttachment(message);
                            }
                        }
                    }
                }
            }
        });
        messagesList.setAdapter(messagesAdapter);
    }

    private void loadPreviousMessages() {
        StudentController controller = App.getRemoteService();
        if (controller != null) {
            // Asks for at most 10 messages older than the cursor, for talkWith or, when it is
            // null, for the room.
            List<ChatMessage> messages = controller.loadMessages(talkWith, oldestMessageDate, 10);
            if (messages.size() > 0) {
                // Element 0 becomes the new cursor, so the list is taken to be oldest-first;
                // addToEnd with reverse set places it in the same order.
                oldestMessageDate = messages.get(0).getCreatedAt();
                messagesAdapter.addToEnd(messages, true);
                // Scrolls to the last adapter position, where the oldest loaded message sits.
                messagesList.scrollToPosition(messagesAdapter.getItemCount() - 1);
                controller.markRead(messages);

                // 递归一直加载到没有未读消息
                if ((talkWith != null && controller.getUnreadCount(talkWith) > 0) || (talkWith == null && controller.getRoomUnreadCount() > 0)) {
                    loadPreviousMessages();
                }
            }
        }
    }

    /**
     * Same paging step as loadPreviousMessages, but with no scrolling and no recursion; the
     * adapter's load-more callback drives it page by page.
     */
    private void loadMoreMessages() {
        StudentController controller = App.getRemoteService();
        if (controller != null) {
            List<ChatMessage> messages = controller.loadMessages(talkWith, oldestMessageDate, 10);
            if (messages.size() > 0) {
                oldestMessageDate = messages.get(0).getCreatedAt();
                messagesAdapter.addToEnd(messages, true);
                controller.markRead(messages);
            }
        }
    }

    private void reloadMessages() {
        StudentController controller = App.getRemoteService();
        if (controller != null) {
            // The history size picks the path. More than 10 messages means the list is cleared and
            // rebuilt from the newest page. From 1 to 10 messages are marked read and each one is
            // pushed to the start, so 4 messages give 4 addToStart calls.
            List<ChatMessage> messages = controller.getMessageHistory(talkWith);
            if (messages.size() > 10) {
                oldestMessageDate = new Date();
                messagesAdapter.clear();
                messagesAdapter.notifyDataSetChanged();

                loadMoreMessages();
            } else if (messages.size() > 0) {
                controller.markRead(messages);
                for (ChatMessage message : messages) {
                    messagesAdapter.addToStart(message, true);
                }
            }
        }
    }

    private void dismissMembersPopup() {
        if (membersPopup != null && membersPopup.isShowing()) {
            membersPopup.dismiss();
        }
    }

    @Override
    public void onUnreadChanged(StudentController controller, int unreadCount, int roomUnreadCount) {
        // Messages unread outside the room. For example, 5 unread in total with 3 in the room
        // gives 2, which shows the dot and reloads the list; 0 or less hides it.
        int diff = unreadCount - roomUnreadCount;
        if (diff > 0) {
            membersButton.showCirclePointBadge();
            reloadMessages();
        } else {
            membersButton.hiddenBadge();
        }

        int unreadMsgCount = 0;
        // The assignment inside the condition stores the member's count in private mode. Room mode
        // takes roomUnreadCount. When neither count is positive, the banner is hidden and the
        // method returns early.
        if (talkWith != null && (unreadMsgCount = controller.getUnreadCount(talkWith)) > 0) {
            // 未读消息数量
        } else if (talkWith == null && roomUnreadCount > 0) {
            unreadMsgCount = roomUnreadCount;
        } else {
            unreadView.setVisibility(View.GONE);
            return;
        }
        unreadView.setVisibility(View.VISIBLE);
        // The count fills the format string; for example, 3 gives the unread text with 3 in it.
        final String text = String.format(getString(R.string.unread_message), unreadMsgCount);
        unreadView.setText(text);
    }

    @Override
    public void onRoomChanged(String roomId, String roomName, ChatMember[] members) {
        // A null room id leaves the members, title and list as they are.
        if (roomId == null) {
            return;
        }

        this.members = members;

        // 判断是否有这个聊天成员
        if (talkWith != null) {
            boolean find = false;
            // The private chat partner is matched with ChatMember.equals; when they are no longer
            // in the room, the activity is finished.
            for (ChatMember member : members) {
                if (member.equals(talkWith)) {
                    find = true;
                    break;
                }
            }
            if (!find) { // 如果没找到聊天成员就退出
                finish();
            }
        } else {
            // 更新聊天标题
            dismissMembersPopup();

            final Toolbar toolbar = findViewById(R.id.toolbar);
            final TextView title = toolbar.findViewById(com.stfalcon.chatkit.R.id.title);
            // Shows the room name with the member count, for example "Room(12)".
            title.setText(roomName + "(" + members.length + ")");
        }

        // Every room change throws away the shown messages and loads the newest page again from
        // now.
        oldestMessageDate = new Date();
        messagesAdapter.clear();
        messagesAdapter.notifyDataSetChanged();

        loadMoreMessages();
    }

    @Override
    public boolean showMessage(ChatMessage message) {
        if (talkWith == null) {
            if (message.getRecipient() == null) {
                messagesAdapter.addToStart(message, true);
                return true;
            }
        }
        // 如果是来自我正在聊天的人，则显示
        else if (message.getRecipient() != null) {
            if (message.getAuthor().equals(talkWith)) {
                messagesAdapter.addToStart(message, true);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onMessageChanged(ChatMessage message) {
        // The adapter refreshes the row of the matching message, for example after an attachment
        // download finishes.
        messagesAdapter.update(message);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 11 comes from the image picker and 12 from the file viewer, both started in
        // onClick.
        if (requestCode == 11) {
            if (resultCode == Activity.RESULT_OK) {
                // The picker returns a URI in the intent data, and its path is turned straight
                // into a File for sending.
                final Uri uri = data.getData();
                final StudentController controller = App.getRemoteService();
                if (controller != null && uri != null) {
                    final File file = new File(uri.getPath());
                    final ChatMessage message = controller.sendImageMessage(talkWith, file);
                    if (message != null) {
                        messagesAdapter.addToStart(message, true);
                    }
                }
            }
        } else if (requestCode == 12) {
            if (resultCode == Activity.RESULT_OK) {
                // The file viewer returns its URI under the "uri" extra, not in the intent data.
                Uri uri = data.getParcelableExtra("uri");
                final StudentController controller = App.getRemoteService();
                if (controller != null && uri != null) {
                    // 限制只能发送非 apk 格式文件
                    String extension = FileOpener.getExtension(uri.getLastPathSegment());
                    if ("apk".equalsIgnoreCase(extension)) {
                        Toast.makeText(this, R.string.toast_limit_send, Toast.LENGTH_LONG).show();
                        return;
                    }

                    final File file = new File(uri.getPath());
                    final ChatMessage message = controller.sendFileMessage(talkWith, file);
                    if (message != null) {
                        messagesAdapter.addToStart(message, true);
                    }
                }
            }
        }
    }

    @Override
    public void onAddAttachments() {
        // This activity is the click listener, so the chosen row index arrives in onClick below.
        new AlertDialog.Builder(this)
                .setItems(R.array.attachment_types, this)
                .show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The index follows the order of the attachment_types array: 0 picks an image, 1 picks a
        // file.
        switch (which) {
            case 0: // 图片
                startActivityForResult(new Intent(this, ImagePicker.class), 11);
                break;
            case 1: // 文件
                startActivityForResult(new Intent(this, FileViewer.class), 12);
                break;
        }
    }

    @Override
    public boolean onSubmit(CharSequence input) {
        final StudentController controller = App.getRemoteService();
        if (controller != null) {
            final ChatMessage message = controller.sendTextMessage(talkWith, input.toString());
            if (message != null) {
                messagesAdapter.addToStart(message, true);
                return true;
            }
        }
        return false;
    }

    /**
     * Caches the row's views; it is stored as the row view's tag so recycled rows skip the
     * findViewById calls.
     */
    private static class MemberViewHolder {
        ImageView avatar;
        TextView nameView;
        BGABadgeTextView badge;

        MemberViewHolder(View v) {
            avatar = v.findViewById(R.id.photo);
            nameView = v.findViewById(R.id.name);
            badge = v.findViewById(R.id.badge);
        }
    }

    /**
     * Adapter over the array handed over at popup time; the item id is just the position.
     */
    private static class MemberAdapter extends BaseAdapter {
        private final ChatMember[] members;

        MemberAdapter(ChatMember[] members) {
            this.members = members;
        }

        public ChatMember getMember(int position) {
            return members[position];
        }

        @Override
        public int getCount() {
            return members.length;
        }

        @Override
        public Object getItem(int position) {
            return getMember(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.chat_member, parent, false);
                final MemberViewHolder hd = new MemberViewHolder(convertView);
                // The delegate is installed once per inflated row. It reads the member from the
                // badge's tag when the badge is dragged away, so a recycled row reports its
                // current member.
                hd.badge.setDragDismissDelegage(new BGADragDismissDelegate() {
                    @Override
                    public void onDismiss(BGABadgeable badgeViewHelper) {
                        final StudentController controller = App.getRemoteService();
                        if (controller != null && badgeViewHelper instanceof BGABadgeTextView) {
                            final ChatMember member = (ChatMember) ((BGABadgeTextView) badgeViewHelper).getTag();
                            controller.markMemberRead(member);
                        }
                    }
                });
                convertView.setTag(hd);
            }
            final ChatMember member = getMember(position);
            final MemberViewHolder hd = (MemberViewHolder) convertView.getTag();
            // Re-tagging on every bind keeps the dismiss delegate above pointing at the member now
            // shown in this row.
            hd.badge.setTag(member); // 把 member 设置到 badge 对象中
            hd.nameView.setText(member.getName());
            // The avatar is cropped and masked, and the same online icon is used while loading and
            // on failure.
            RequestOptions options = new RequestOptions()
                    .centerCrop()
                    .placeholder(R.mipmap.ic_user_photo_online)
                    .error(R.mipmap.ic_user_photo_online)
                    .transform(new MaskTransformation(parent.getContext(), R.mipmap.ic_user_photo_mask));
            Glide.with(parent.getContext())
                    .load(member.getAvatar())
                    .apply(options)
                    .into(hd.avatar);
            // With no controller the count stays 0, so the badge is hidden; otherwise the member's
            // own unread count is shown as text.
            int unreadCount = 0;
            final StudentController controller = App.getRemoteService();
            if (controller != null) {
                unreadCount = controller.getUnreadCount(member);
            }
            if (unreadCount > 0) {
                hd.badge.showTextBadge(String.valueOf(unreadCount));
            } else {
                hd.badge.hiddenBadge();
            }
            return convertView;
        }
    }
}
