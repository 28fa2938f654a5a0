/*
 * Replacement for the coolerfall HTTP download manager (not served): downloads each added request
 * over HTTP with the served OkHttp on a small thread pool, into a ".tmp" file renamed to the
 * destination when complete, retrying as the request says. Callbacks run on the main thread.
 */
package com.coolerfall.download;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadManager {

    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();
    private final ExecutorService executor = Executors.newFixedThreadPool(3, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "download");
            thread.setDaemon(true);
            return thread;
        }
    });
    private final Handler main = new Handler(Looper.getMainLooper());
    private final AtomicInteger nextId = new AtomicInteger(1);
    private final Map<Integer, DownloadRequest> running = new ConcurrentHashMap<>();

    /** Queues the request; returns its id. */
    public int add(final DownloadRequest request) {
        final int id = nextId.getAndIncrement();
        running.put(id, request);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                download(id, request);
            }
        });
        return id;
    }

    public void cancel(int downloadId) {
        running.remove(downloadId);
    }

    public boolean isDownloading(String url) {
        for (DownloadRequest request : running.values()) {
            if (request.url.equals(url)) {
                return true;
            }
        }
        return false;
    }

    private void download(final int id, final DownloadRequest request) {
        final DownloadCallback callback = request.callback;
        int code = 0;
        String error = null;
        for (int attempt = 0; attempt <= request.retryTime && running.containsKey(id); attempt++) {
            if (attempt > 0) {
                try {
                    Thread.sleep(request.retryIntervalMillis);
                } catch (InterruptedException e) {
                    break;
                }
            }
            try (Response response = client.newCall(new Request.Builder().url(request.url).build()).execute()) {
                code = response.code();
                if (!response.isSuccessful()) {
                    error = "HTTP " + code + " " + response.message();
                    if (code >= 400 && code < 500) {
                        break;
                    }
                    continue;
                }
                if (fetch(id, request, response)) {
                    running.remove(id);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(id, request.destinationFilePath);
                        }
                    });
                }
                return;
            } catch (IOException | RuntimeException e) {
                error = String.valueOf(e.getMessage());
            }
        }
        if (running.remove(id) != null) {
            final int statusCode = code;
            final String message = error;
            main.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(id, statusCode, message);
                }
            });
        }
    }

    /** Writes the body; false when cancelled on the way. */
    private boolean fetch(final int id, DownloadRequest request, Response response) throws IOException {
        final DownloadCallback callback = request.callback;
        final long total = response.body().contentLength();
        main.post(new Runnable() {
            @Override
            public void run() {
                callback.onStart(id, total);
            }
        });
        File destination = new File(request.destinationFilePath);
        File temp = new File(destination.getPath() + ".tmp");
        long written = 0;
        long lastReport = 0;
        try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(temp)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                if (!running.containsKey(id)) {
                    out.close();
                    temp.delete();
                    return false;
                }
                out.write(buffer, 0, n);
                written += n;
                long now = System.currentTimeMillis();
                if (now - lastReport >= request.progressIntervalMillis) {
                    lastReport = now;
                    postProgress(callback, id, written, total);
                }
            }
        }
        postProgress(callback, id, written, total);
        if (destination.exists() && !destination.delete() || !temp.renameTo(destination)) {
            throw new IOException("cannot write " + destination);
        }
        return true;
    }

    private void postProgress(final DownloadCallback callback, final int id, final long written, final long total) {
        main.post(new Runnable() {
            @Override
            public void run() {
                callback.onProgress(id, written, total);
            }
        });
    }
}
