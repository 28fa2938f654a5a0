/*
 * Recording panel for the remote session: its buttons start, pause, resume and stop recording,
 * start playback, switch the audio source and toggle the selfie view through RemoteSession calls.
 * The recording listener is added in onRemoteConnected and removed in onPause. Each of its events
 * calls updateUi, which redraws the buttons and starts or stops a self-reposting timer task that
 * shows the record time every 250 ms. The audio source choice is kept in shared preferences under
 * use_client_mic, defaults to the client microphone, and is passed to every startRecord call.
 */
package com.rentevio.remote;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class MediaRecordFragment extends ServiceAwareFragment implements View.OnClickListener {

    private TextView timeView;
    private TextView pauseResumeButton;
    private ImageView recordButton;
    private TextView audioSourceButton;
    private View selfieButton;

    /**
     * commit stores the value synchronously before returning. useClientMic reads the same key and
     * gives true when it was never set.
     */
    private void setUseClientMic(boolean use) {
        SharedPreferences prefs = AppGlobals.getPrefs();
        prefs.edit().putBoolean("use_client_mic", use).commit();
    }

    private boolean useClientMic() {
        SharedPreferences prefs = AppGlobals.getPrefs();
        return prefs.getBoolean("use_client_mic", true);
    }

    /**
     * Does nothing while no session is bound. While recording, each call restarts the timer task.
     * When idle it cancels the task and resets the time to zero.
     */
    private void updateUi() {
        RemoteSession remote = AppGlobals.getRemoteService();
        if (remote != null) {
            if (remote.isRecording()) {// 更新录制按钮
                recordButton.setImageResource(AppResources.DrawableRes.btn_record_stop);

                if (remote.isRecordPaused()) {// 如果当前处于暂停状态
                    pauseResumeButton.setCompoundDrawablesWithIntrinsicBounds(0, AppResources.DrawableRes.btn_record_resume, 0, 0);
                    pauseResumeButton.setText(AppResources.StringRes.record_resume);
                } else {// 如果当前处于录制状态
                    pauseResumeButton.setCompoundDrawablesWithIntrinsicBounds(0, AppResources.DrawableRes.btn_record_pause, 0, 0);
                    pauseResumeButton.setText(AppResources.StringRes.record_pause);
                }
                audioSourceButton.setEnabled(false);// 不能切换录音源
                // Posted rather than delayed, so the time shows at once instead of after 250 ms. A
                // chain already running is removed first, so only one runs.
                timerHandler.removeCallbacks(updateTimeTask);
                timerHandler.post(updateTimeTask);// 立即开始更新录制的时间
            } else {
                recordButton.setImageResource(AppResources.DrawableRes.btn_record);
                pauseResumeButton.setCompoundDrawablesWithIntrinsicBounds(0, AppResources.DrawableRes.btn_playback, 0, 0);
                pauseResumeButton.setText(AppResources.StringRes.playback);
                audioSourceButton.setEnabled(true);// 可以切换录音源
                timerHandler.removeCallbacks(updateTimeTask);
                timeView.setText("00:00");
            }
            // The selfie button is only ever hidden here, and nothing in this class makes it
            // visible again, so after one connected update it stays gone for this view.
            if (remote.isConnected()) {
                selfieButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onRemoteConnected(RemoteSession remote) {
        super.onRemoteConnected(remote);
        remote.addRecordingListener(sessionListener);
        updateUi();
    }

    @Override
    public void onClick(View view) {
        // This button has three roles, chosen from the session state: when paused, startRecord
        // resumes with the current microphone choice; when recording, it pauses; when idle, it
        // starts playback. Paused is tested before recording, so a session that reports both is
        // resumed rather than paused again.
        if (view == pauseResumeButton) {
            RemoteSession remote = AppGlobals.getRemoteService();
            if (remote != null) {
                if (remote.isRecordPaused()) {
                    remote.startRecord(useClientMic());
                } else if (remote.isRecording()) {
                    remote.pauseRecord();
                } else {
                    remote.startPlayback();
                }
            }
        } else if (view == recordButton) {
            RemoteSession remote = AppGlobals.getRemoteService();
            if (remote != null) {
                // Toggles between stopping and a fresh start that uses the stored microphone
                // choice.
                if (remote.isRecording()) {
                    remote.stopRecord();
                } else {
                    remote.startRecord(useClientMic());
                }
            }
        } else if (view == audioSourceButton) {
            // Flips the stored choice and redraws only this button. The recording state needs no
            // check here, because updateUi disables this button while recording and a disabled
            // view gets no clicks.
            if (useClientMic()) {
                setUseClientMic(false);
                audioSourceButton.setCompoundDrawablesWithIntrinsicBounds(0, AppResources.DrawableRes.btn_server_mic, 0, 0);
                audioSourceButton.setText(AppResources.StringRes.server_mic);
            } else {
                setUseClientMic(true);
                audioSourceButton.setCompoundDrawablesWithIntrinsicBounds(0, AppResources.DrawableRes.btn_client_mic, 0, 0);
                audioSourceButton.setText(AppResources.StringRes.client_mic);
            }
        } else if (view == selfieButton) {
            RemoteSession remote = AppGlobals.getRemoteService();
            if (remote != null) {
                remote.toggleSelfie();
            }
        }
    }

    /**
     * Each callback redraws only while isActive() is true, so events that arrive when the fragment
     * is not active leave the views untouched.
     */
    private RecordingListener sessionListener = new RecordingListener() {

        @Override
        public void onRecordStart() {
            if (isActive()) updateUi();
        }

        @Override
        public void onRecordStop() {
            if (isActive()) updateUi();
        }

        @Override
        public void onRecordPause() {
            if (isActive()) updateUi();
        }

        @Override
        public void onRecordResume() {
            if (isActive()) updateUi();
        }

        @Override
        public void onRecordError() {
            if (isActive()) {
                updateUi();
                // The Snackbar is attached to the activity's content view, not to this fragment's
                // layout.
                Snackbar.make(getActivity().findViewById(android.R.id.content), AppResources.StringRes.toast_record_fail, Snackbar.LENGTH_LONG).show();
            }
        }
    };

    private Handler timerHandler;// Handler for timer update
    /**
     * Each run shows the current record time and schedules itself 250 ms later, even when no
     * session is bound. The chain keeps going until updateUi's idle branch or onPause removes it.
     */
    private Runnable updateTimeTask = new Runnable() {
        @Override
        public void run() {
            RemoteSession remote = AppGlobals.getRemoteService();
            if (remote != null) {
                timeView.setText(MediaControllerFragment.formatTime(remote.getRecordTime()));
            }
            timerHandler.postDelayed(this, 250);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(AppResources.LayoutRes.fragment_media_record, container, false);

        timeView = view.findViewById(AppResources.IdRes.time);
        pauseResumeButton = view.findViewById(AppResources.IdRes.pauseAndResume);
        recordButton = view.findViewById(AppResources.IdRes.record);
        audioSourceButton = view.findViewById(AppResources.IdRes.audioSource);
        selfieButton = view.findViewById(AppResources.IdRes.selfie);

        pauseResumeButton.setOnClickListener(this);
        recordButton.setOnClickListener(this);
        audioSourceButton.setOnClickListener(this);
        selfieButton.setOnClickListener(this);

        // updateUi and updateTimeTask post to and remove from this same handler, so
        // removeCallbacks reaches the running chain.
        timerHandler = getHandler();

        // The label is set from the stored preference when the view is created, since onClick
        // changes it only when the button is pressed.
        if (useClientMic()) {
            audioSourceButton.setCompoundDrawablesWithIntrinsicBounds(0, AppResources.DrawableRes.btn_client_mic, 0, 0);
            audioSourceButton.setText(AppResources.StringRes.client_mic);
        } else {
            audioSourceButton.setCompoundDrawablesWithIntrinsicBounds(0, AppResources.DrawableRes.btn_server_mic, 0, 0);
            audioSourceButton.setText(AppResources.StringRes.server_mic);
        }

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stop the timer updates on pause
        timerHandler.removeCallbacks(updateTimeTask);
        // Added again by onRemoteConnected on the next resume.
        RemoteSession remote = AppGlobals.getRemoteService();
        if (remote != null) {
            remote.removeRecordingListener(sessionListener);
        }
    }
}
