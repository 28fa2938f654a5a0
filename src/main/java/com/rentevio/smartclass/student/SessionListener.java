package com.rentevio.smartclass.student;

/**
 * Registered through addSessionListener and removable through removeSessionListener.
 */
public interface SessionListener {
  void onConnected(StudentController ctrl);

  void onJoinedClass(String userId, String nickname, String className, String platformName);

  void onDisconnected(StudentController ctrl);

  void onProgress(int progress);
}
