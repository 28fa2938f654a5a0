package com.rentevio.smartclass.student;

/**
 * Class session start and stop and the count of unread chat messages, registered through
 * StudentController.addScreenListener.
 */
public interface ScreenListener {
  void onStarted(StudentController ctrl);

  void onUnreadChanged(int unreadCount);

  void onStopped(StudentController ctrl);
}
