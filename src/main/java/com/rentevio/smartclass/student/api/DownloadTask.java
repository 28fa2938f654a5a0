package com.rentevio.smartclass.student.api;

import com.b.a.e;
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

		public void onFinished(File file);
	}

	private SoftReference<e> managerRef;
	private final String url;
	private final String fileName;
	private int progress;
	private long contentLength;
	private boolean cancelled;
	private Callback callback;

	private final File file;
	private int downloadId;

	public DownloadTask(e manager, String url, String category, Callback listener) {
		this.managerRef = new SoftReference<>(manager);
		this.url = url;
		this.fileName = extractFileName(url);
		this.file = category != null ? new File(new File(
				FileOpener.downloadDir, category), this.fileName)
				: new File(FileOpener.downloadDir, this.fileName);
		this.callback = listener;
	}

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
		e manager = managerRef.get();
		if (manager != null && !manager.b(url)) {
			File parent = file.getParentFile();
			if (parent.exists() || parent.mkdirs()) {
				ProgressListener listener = new ProgressListener(this);
				downloadId = manager.a(new com.b.a.f.a_2().a(url)
						.a(10)
						.a(15L, TimeUnit.SECONDS)
						.b(1L, TimeUnit.SECONDS)
						.b(file.getAbsolutePath())
						.a(listener).a());
				cancelled = false;
			}
		}
	}

	public void cancel() {
		e manager = managerRef.get();
		if (manager != null && downloadId > 0) {
			manager.a(downloadId);
			cancelled = true;
			downloadId = 0;
		}
	}

	@Override
	public int compareTo(Object other) {
		return other instanceof DownloadTask ? ((DownloadTask) other).downloadId - this.downloadId
				: 0;
	}

	public boolean isUnknownLength() {
		return contentLength == -1;
	}

	public boolean isDownloaded() {
		e manager = managerRef.get();
		return manager != null && manager.b(url);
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

	private static class ProgressListener extends com.b.a.a_2 {

		private SoftReference<DownloadTask> taskRef;

		ProgressListener(DownloadTask task) {
			taskRef = new SoftReference<>(task);
		}

		@Override
		public void a(int downloadId, int statusCode, String errMsg) {
			super.a(downloadId, statusCode, errMsg);
			final DownloadTask task = taskRef.get();
			if (task != null) {
				if (task.callback != null) {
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
		public void a(int downloadId, long totalBytes) {
			DownloadTask task = taskRef.get();
			if (task != null) {
				task.contentLength = totalBytes;
			}
		}

		@Override
		public void a(int downloadId, long progress, long total) {
			final DownloadTask task = taskRef.get();
			if (task != null && !task.isUnknownLength()) {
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
		public void a(int downloadId, String filename) {
			final DownloadTask task = taskRef.get();
			if (task != null && !task.isUnknownLength()) {
				task.progress = 100;
				com.rentevio.common.util.MediaUtils.scanFile(App.getInstance(), task.getFile());
				if (task.callback != null) {
					App.getMainHandler().post(new Runnable() {
						@Override
						public void run() {
							task.callback.onFinished(task.getFile());
						}
					});
				}
			}
		}

	}
}
