/*
 * Callbacks for a StudentController connecting and disconnecting, joining a class with its
 * details, and score changes.
 */
package com.rentevio.smartclass.student;

public interface SessionListener {
  void onConnected(StudentController ctrl);

  void onJoinedClass(String className, String teacherName, String studentName, String avatar);

  void onDisconnected(StudentController ctrl);

  void onScoreChanged(int score);
}
