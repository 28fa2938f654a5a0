/*
 * Receives the unread count and room unread count from a StudentController.
 */
package com.rentevio.smartclass.student;

public interface ProgressListener {
  void onUnreadChanged(StudentController controller, int unreadCount, int roomUnreadCount);
}
