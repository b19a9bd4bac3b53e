/*
 * start() registers the request, then a daemon thread streams the body to the file and posts every
 * callback to the main thread; pause() and resume() only change the status that the copy loop
 * waits on.
 */
package com.downloader;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Stands in for PRDownloader's DownloadRequest (PRDownloader is not served): GETs the url with
 * OkHttp into dirPath/fileName on a background thread; progress, completion and errors are
 * reported on the main thread. While paused it stops reading until resumed.
 */
public class DownloadRequest {
    private static final OkHttpClient client = new OkHttpClient();

    private final String url;
    private final String dirPath;
    private final String fileName;
    private OnProgressListener progressListener;
    private volatile Status status = Status.UNKNOWN;

    DownloadRequest(String url, String dirPath, String fileName) {
        this.url = url;
        this.dirPath = dirPath;
        this.fileName = fileName;
    }

    public DownloadRequest setOnProgressListener(OnProgressListener listener) {
        this.progressListener = listener;
        return this;
    }

    public int start(final OnDownloadListener listener) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        status = Status.RUNNING;
        // Ids count up from 1 for each process, so starting the same url, folder and file again
        // gives a new id, whereas PRDownloader derives the id from those three.
        int id = PRDownloader.register(this);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                File file = new File(dirPath, fileName);
                try {
                    download(file, mainHandler);
                    status = Status.COMPLETED;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDownloadComplete();
                        }
                    });
                } catch (final IOException e) {
                    file.delete();
                    status = Status.FAILED;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(new Error(e.toString()));
                        }
                    });
                } catch (InterruptedException e) {
                    status = Status.FAILED;
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        return id;
    }

    private void download(File file, Handler mainHandler) throws IOException, InterruptedException {
        Request request = new Request.Builder().url(url).build();
        Response response = client.newCall(request).execute();
        try {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " for " + url);
            }
            long total = response.body().contentLength();
            new File(dirPath).mkdirs();
            InputStream in = response.body().byteStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long current = 0;
                int read;
                while (true) {
                    waitWhilePaused();
                    read = in.read(buffer);
                    if (read == -1) {
                        break;
                    }
                    out.write(buffer, 0, read);
                    current += read;
                    final Progress progress = new Progress(current, total);
                    if (progressListener != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                progressListener.onProgress(progress);
                            }
                        });
                    }
                }
            } finally {
                out.close();
            }
        } finally {
            response.close();
        }
    }

    Status getStatus() {
        return status;
    }

    synchronized void pause() {
        if (status == Status.RUNNING) {
            status = Status.PAUSED;
        }
    }

    synchronized void resume() {
        if (status == Status.PAUSED) {
            status = Status.RUNNING;
            notifyAll();
        }
    }

    private synchronized void waitWhilePaused() throws InterruptedException {
        while (status == Status.PAUSED) {
            wait();
        }
    }
}
