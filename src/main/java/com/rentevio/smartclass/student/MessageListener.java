/*
 * Chat callbacks: a room switch with its id, name and members, a changed message, and a
 * per-message boolean check.
 */
package com.rentevio.smartclass.student;

import com.rentevio.smartclass.student.chat.model.ChatMember;
import com.rentevio.smartclass.student.chat.model.ChatMessage;

public interface MessageListener {
  void onRoomChanged(String roomId, String roomName, ChatMember[] members);

  void onMessageChanged(ChatMessage message);

  boolean showMessage(ChatMessage message);
}
