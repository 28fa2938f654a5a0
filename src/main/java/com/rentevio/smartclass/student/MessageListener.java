package com.rentevio.smartclass.student;

import com.rentevio.smartclass.student.chat.model.ChatMember;
import com.rentevio.smartclass.student.chat.model.ChatMessage;

/**
 * Chat callbacks, registered through StudentController.addChatListener.
 */
public interface MessageListener {
  void onMessagesReceived(String userId, String nickname, ChatMember[] groups);

  void onMessageRemoved(ChatMessage message);

  boolean reportError(ChatMessage chatMessage);
}
