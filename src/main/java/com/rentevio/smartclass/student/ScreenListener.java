package com.rentevio.smartclass.student;

/**
 * Screen callbacks, registered through StudentController.addScreenListener.
 */
public interface ScreenListener {
  void onStarted(StudentController ctrl);

  void onUnreadChanged(int unreadCount);

  void onStopped(StudentController ctrl);
}
