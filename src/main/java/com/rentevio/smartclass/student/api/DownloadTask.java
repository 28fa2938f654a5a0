/*
 * Downloads one URL into the app's download directory through a DownloadManager and tracks its
 * progress. The constructor fixes the target file from the URL's last segment and an optional
 * category subfolder. start queues a request whose DownloadCallback, a ProgressListener, writes
 * contentLength and progress back into the task and forwards events to the Callback. Failure and
 * completion are posted to the main handler, while progress updates call the Callback directly.
 * The manager and the task are both held through soft references, so once either is collected the
 * matching calls quietly do nothing.
 */
package com.rentevio.smartclass.student.api;

import com.coolerfall.download.DownloadCallback;
import com.coolerfall.download.DownloadManager;
import com.coolerfall.download.DownloadRequest;
import com.rentevio.ik.filemanager.FileUtils;
import com.rentevio.smartclass.student.App;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.net.URLDecoder;
import java.util.concurrent.TimeUnit;

public class DownloadTask implements Comparable {

	public static interface Callback {
		public void onFailed();

		public void onProgress(int progress);

		public void onComplete(File file);
	}

	/**
	 * Held softly: if the manager has been collected, start and cancel do nothing and
	 * isDownloading returns false.
	 */
	private SoftReference<DownloadManager> managerRef;
	private final String url;
	private final String fileName;
	private int progress;
	private long contentLength;
	private boolean cancelled;
	private Callback callback;

	private final File file;
	/**
	 * The id returned by manager.add. Zero means nothing is queued or it was already cancelled,
	 * and cancel relies on that.
	 */
	private int downloadId;

	public DownloadTask(DownloadManager manager, String url, String category, Callback listener) {
		this.managerRef = new SoftReference<>(manager);
		this.url = url;
		this.fileName = extractFileName(url);
		// A null category gives downloadDir/name, otherwise downloadDir/category/name; the folders
		// are only created later, by start.
		this.file = category != null ? new File(new File(
				FileOpener.downloadDir, category), this.fileName)
				: new File(FileOpener.downloadDir, this.fileName);
		this.callback = listener;
	}

	/**
	 * Takes the text after the last separator, URL-decodes it and keeps only its final path
	 * component. For example, ".../files/My%20Notes.pdf" gives "My Notes.pdf", and a decoded
	 * "../../x" is cut down to "x". A trailing separator, no separator at all, or a result of "",
	 * "." or ".." falls back to the current System.nanoTime() as the name.
	 */
	private static String extractFileName(String url) {
		String name = null;

		if (url != null) {
			int pos = url.lastIndexOf(File.separator);
			if (pos != -1 && pos + 1 < url.length()) {
				name = url.substring(pos + 1);
				try {
					name = URLDecoder.decode(name, "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				name = new File(name).getName();
				if (name.isEmpty() || ".".equals(name) || "..".equals(name)) {
					name = null;
				}
			}
		}

		return name != null ? name : String.valueOf(System.nanoTime());
	}

	public void start() {
		DownloadManager manager = managerRef.get();
		// Skips queueing when the manager already reports this URL in progress, so repeated start
		// calls don't add a second request.
		if (manager != null && !manager.isDownloading(url)) {
			File parent = file.getParentFile();
			if (parent.exists() || parent.mkdirs()) {
				ProgressListener listener = new ProgressListener(this);
				// Allows up to 10 retries 15 seconds apart and reports progress at most once per
				// second. The returned id is kept for cancel and for ordering.
				downloadId = manager.add(new DownloadRequest.Builder().url(url)
						.retryTime(10)
						.retryInterval(15L, TimeUnit.SECONDS)
						.progressInterval(1L, TimeUnit.SECONDS)
						.destinationFilePath(file.getAbsolutePath())
						.downloadCallback(listener).build());
				cancelled = false;
			}
		}
	}

	public void cancel() {
		DownloadManager manager = managerRef.get();
		// downloadId is reset to 0 below, so a second cancel does nothing.
		if (manager != null && downloadId > 0) {
			manager.cancel(downloadId);
			cancelled = true;
			downloadId = 0;
		}
	}

	@Override
	public int compareTo(Object other) {
		// Orders by descending downloadId. With ids 5 and 3, comparing the 3-task to the 5-task
		// gives 5 - 3 = 2, so the task with the higher id sorts first. Anything that is not a task
		// compares equal.
		return other instanceof DownloadTask ? ((DownloadTask) other).downloadId - this.downloadId
				: 0;
	}

	public boolean isUnknownLength() {
		// contentLength is set by onStart from totalBytes; while it is -1, onProgress leaves
		// progress untouched.
		return contentLength == -1;
	}

	public boolean isDownloading() {
		DownloadManager manager = managerRef.get();
		return manager != null && manager.isDownloading(url);
	}

	public boolean isComplete() {
		return progress == 100;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public int getProgress() {
		return progress;
	}

	public String getFileName() {
		return fileName;
	}

	public long getContentLength() {
		return contentLength;
	}

	public File getFile() {
		return file;
	}

	private static class ProgressListener extends DownloadCallback {

		/**
		 * A soft reference, so the queued callback does not keep the task strongly reachable.
		 */
		private SoftReference<DownloadTask> taskRef;

		ProgressListener(DownloadTask task) {
			taskRef = new SoftReference<>(task);
		}

		@Override
		public void onFailure(int downloadId, int statusCode, String errMsg) {
			super.onFailure(downloadId, statusCode, errMsg);
			final DownloadTask task = taskRef.get();
			if (task != null) {
				if (task.callback != null) {
					// Posted to the main handler so that onFailed runs on the main thread.
					App.getMainHandler().post(new Runnable() {
						@Override
						public void run() {
							task.callback.onFailed();
						}
					});
				}
			}
		}

		@Override
		public void onStart(int downloadId, long totalBytes) {
			DownloadTask task = taskRef.get();
			if (task != null) {
				task.contentLength = totalBytes;
			}
		}

		@Override
		public void onProgress(int downloadId, long progress, long total) {
			final DownloadTask task = taskRef.get();
			if (task != null && !task.isUnknownLength()) {
				// Reaching the known length forces exactly 100; otherwise progress is a truncated
				// percentage, e.g. 512 of 2048 bytes gives 25.
				if (task.contentLength == progress) {
					task.progress = 100;
				} else {
					task.progress = (int) ((progress * 100) / total);
				}
				if (task.callback != null) {
					task.callback.onProgress(task.progress);
				}
			}
		}

		@Override
		public void onSuccess(int downloadId, String filename) {
			final DownloadTask task = taskRef.get();
			if (task != null) {
				// Set before posting, so isComplete is already true when onComplete runs.
				task.progress = 100;
				FileUtils.scanFile(App.getInstance(), task.getFile());
				if (task.callback != null) {
					App.getMainHandler().post(new Runnable() {
						@Override
						public void run() {
							task.callback.onComplete(task.getFile());
						}
					});
				}
			}
		}

	}
}
