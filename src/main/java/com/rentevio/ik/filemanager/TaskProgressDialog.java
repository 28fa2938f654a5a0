package com.rentevio.ik.filemanager;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.avast.android.dialogs.core.BaseDialogBuilder;
import com.avast.android.dialogs.core.BaseDialogFragment;
import com.rentevio.remote.AppResources;

/**
 * Shows the progress of one TransferTask (by id) with a cancel button, and tells the
 * TaskListener (target fragment, else activity) how it ended. Request code 1 is an upload, any
 * other a download. A failed transfer shows a toast instead.
 */
public class TaskProgressDialog extends BaseDialogFragment implements Runnable {

    public interface TaskListener {
        void onDownloadFinished(TransferTask task);

        void onUploadFinished(TransferTask task);

        void onDownloadCancelled(TransferTask task);

        void onUploadCancelled(TransferTask task);
    }

    private static final String ARG_TASK_ID = "task_id";
    static final int REQUEST_UPLOAD = 1;

    private final Handler handler = new Handler();
    private ProgressBar progressBar;
    private boolean reported;

    public static TaskProgressDialogBuilder newBuilder(Context context, FragmentManager fragmentManager) {
        return new TaskProgressDialogBuilder(context, fragmentManager);
    }

    private boolean isUpload() {
        return getRequestCode() == REQUEST_UPLOAD;
    }

    private TransferTask findTask() {
        return TransferManager.getInstance().findTask(getArguments().getLong(ARG_TASK_ID));
    }

    @Override
    protected Builder build(Builder builder) {
        progressBar = new ProgressBar(builder.getContext(), null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        int padding = Math.round(24 * getResources().getDisplayMetrics().density);
        progressBar.setPadding(padding, padding, padding, padding);
        return builder
                .setTitle(isUpload() ? AppResources.StringRes.title_upload : AppResources.StringRes.title_download)
                .setView(progressBar)
                .setPositiveButton(builder.getContext().getText(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        TransferTask task = findTask();
                        if (task != null) {
                            task.cancel();
                            report(task);
                        }
                    }
                });
    }

    @Override
    public void onStart() {
        super.onStart();
        handler.post(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        handler.removeCallbacks(this);
    }

    /**
     * Polls the task until it ends.
     */
    @Override
    public void run() {
        TransferTask task = findTask();
        if (task == null || task.isFinished()) {
            if (task != null) report(task);
            dismissAllowingStateLoss();
            return;
        }
        progressBar.setProgress(task.getProgress());
        handler.postDelayed(this, 200);
    }

    private void report(TransferTask task) {
        if (reported) return;
        reported = true;
        if (task.getError() != null) {
            Toast.makeText(getActivity(), AppResources.StringRes.transfer_failed, Toast.LENGTH_LONG).show();
            return;
        }
        TaskListener listener = getDialogListener(TaskListener.class);
        if (listener == null) return;
        if (task.isCancelled()) {
            if (isUpload()) listener.onUploadCancelled(task);
            else listener.onDownloadCancelled(task);
        } else {
            if (isUpload()) listener.onUploadFinished(task);
            else listener.onDownloadFinished(task);
        }
    }

    public static class TaskProgressDialogBuilder extends BaseDialogBuilder<TaskProgressDialogBuilder> {
        private long taskId;

        TaskProgressDialogBuilder(Context context, FragmentManager fragmentManager) {
            super(context, fragmentManager, TaskProgressDialog.class);
            // Only the cancel button ends the dialog before the task does.
            setCancelable(false);
        }

        public TaskProgressDialogBuilder setTaskId(long taskId) {
            this.taskId = taskId;
            return this;
        }

        @Override
        protected TaskProgressDialogBuilder self() {
            return this;
        }

        @Override
        protected Bundle prepareArguments() {
            Bundle args = new Bundle();
            args.putLong(ARG_TASK_ID, taskId);
            return args;
        }
    }
}
