/*
 * Declares the student client's operations on top of MessageChannel: server connection and
 * teardown, class and profile details, screen projection and capture, chat with read tracking,
 * attachment downloads and upgrade requests. Observers register through one add method per
 * listener type, so session, chat, unread-count, screen and projection events can reach them. Chat
 * calls take a ChatMember, and the send methods return the resulting ChatMessage.
 */
package com.rentevio.smartclass.student;

import android.media.projection.MediaProjection;

import com.comm.net.MessageChannel;
import com.rentevio.drawing.DrawingView;
import com.rentevio.smartclass.student.api.DownloadTask;
import com.rentevio.smartclass.student.chat.model.ChatMember;
import com.rentevio.smartclass.student.chat.model.ChatMessage;
import com.rentevio.smartclass.student.handler.ScreenshotHandler;
import com.rentevio.system.binder.SystemControl;

import java.io.File;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public interface StudentController extends MessageChannel {

  void uploadAvatar(final File file);

  String getClassName();

  void setAlias(String alias);

  MediaProjection getProjection();

  void setProjection(MediaProjection projection);

  void setDrawingView(DrawingView drawingView);

  void requestCapture(ScreenshotHandler.CaptureCallback callback);

  /**
   * Five listener types have add methods, but only SessionListener has a matching remove method in
   * this interface.
   */
  void addChatListener(MessageListener listener);

  void addProgressListener(ProgressListener listener);

  void addSessionListener(SessionListener listener);

  void addScreenListener(ScreenListener listener);

  void addProjectionListener(ProjectionListener listener);

  void requestUpgrade(String url);

  ChatMessage sendTextMessage(ChatMember member, String text);

  ChatMessage sendImageMessage(ChatMember member, File file);

  void downloadAttachment(ChatMessage message);

  ChatMessage sendFileMessage(ChatMember member, File file);

  SystemControl getSystemControl();

  int getRoomUnreadCount();

  void markRead(List<ChatMessage> messages);

  List<ChatMessage> loadMessages(ChatMember chatMember, Date date, int count);

  int getUnreadCount(ChatMember chatMember);

  /**
   * Connects to the teacher's classroom server at this address.
   */
  void connectServer(String host);

  void disconnect();

  void markAllRead();

  void release();

  void removeSessionListener(SessionListener listener);

  String getTeacherName();

  boolean isConnected();

  int getScore();

  List<ChatMessage> getMessageHistory(ChatMember chatMember);

  String getHttpUrl();

  String getFtpUrl();

  boolean sendPraise(String uniqueId);

  String getStudentName();

  Collection<DownloadTask> getDownloadTasks();

  void markMemberRead(ChatMember chatMember);

  String getAvatar();
}
