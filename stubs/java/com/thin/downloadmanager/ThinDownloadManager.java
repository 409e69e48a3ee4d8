/*
 * STAND-IN for the ThinDownloadManager library: downloads each request over HttpURLConnection
 * into its destination path on a thread pool and reports to its listener on the main thread.
 */
package com.thin.downloadmanager;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThinDownloadManager {
    private final ExecutorService pool;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<DownloadRequest> requests = new ArrayList<DownloadRequest>();
    private int lastId = 0;

    public ThinDownloadManager(int threadPoolSize) {
        pool = Executors.newFixedThreadPool(threadPoolSize);
    }

    public int add(final DownloadRequest request) {
        final int id = ++lastId;
        requests.add(request);
        pool.execute(new Runnable() {
            public void run() {
                download(id, request);
            }
        });
        return id;
    }

    public void cancelAll() {
        for (DownloadRequest request : requests) {
            request.cancelled = true;
        }
        requests.clear();
    }

    public void release() {
        cancelAll();
        pool.shutdown();
    }

    private void download(final int id, final DownloadRequest request) {
        File file = new File(request.destination.getPath());
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(request.uri.toString()).openConnection();
            final int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // Any status other than 200 fails at once with the raw HTTP status as the error
                // code, and an IOException fails with 0. The library instead reports failures with
                // its own error constants, such as one for an unhandled HTTP code.
                failed(id, request, code, "HTTP " + code);
                return;
            }
            final long total = connection.getContentLengthLong();
            long done = 0;
            byte[] buffer = new byte[8192];
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                int read;
                while ((read = in.read(buffer)) > 0) {
                    if (request.cancelled) {
                        out.close();
                        file.delete();
                        return;
                    }
                    out.write(buffer, 0, read);
                    done += read;
                    final int percent = total > 0 ? (int) (done * 100 / total) : 0;
                    post(request, new Runnable() {
                        public void run() {
                            request.listener.onProgress(id, total, percent);
                        }
                    });
                }
            } finally {
                out.close();
                in.close();
            }
            post(request, new Runnable() {
                public void run() {
                    request.listener.onDownloadComplete(id);
                }
            });
        } catch (IOException e) {
            failed(id, request, 0, String.valueOf(e.getMessage()));
        }
    }

    private void failed(final int id, final DownloadRequest request, final int code, final String message) {
        post(request, new Runnable() {
            public void run() {
                request.listener.onDownloadFailed(id, code, message);
            }
        });
    }

    private void post(final DownloadRequest request, final Runnable callback) {
        handler.post(new Runnable() {
            public void run() {
                if (!request.cancelled) {
                    callback.run();
                }
            }
        });
    }
}
