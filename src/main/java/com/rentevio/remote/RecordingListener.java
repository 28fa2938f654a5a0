/*
 * Callbacks for a recording starting, stopping, pausing, resuming or failing.
 */
package com.rentevio.remote;

public interface RecordingListener {
    void onRecordStart();

    void onRecordStop();

    void onRecordPause();

    void onRecordResume();

    void onRecordError();
}
