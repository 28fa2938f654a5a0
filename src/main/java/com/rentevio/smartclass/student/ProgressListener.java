package com.rentevio.smartclass.student;

/**
 * Registered through StudentController.addProgressListener. It receives the reporting controller.
 */
public interface ProgressListener {
  void onProgressChanged(StudentController svc, int max, int progress);
}
