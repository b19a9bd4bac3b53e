/*
 * getInstance keeps one shared object, and its running flag makes a second execute throw until the
 * background process has exited.
 */
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stands in for FFmpegAndroid's FFmpeg (the served AAR only carries Android binaries): it runs the
 * machine's `ffmpeg` with the given arguments, one command at a time, and reports to the callbacks
 * on the main thread.
 */
public class FFmpeg {
    private static FFmpeg instance;
    private volatile boolean running;

    public static FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    /**
     * Calls onSuccess() when `ffmpeg -version` runs and exits 0 on this machine, else onFailure().
     */
    public void loadBinary(LoadBinaryResponseHandler handler) throws FFmpegNotSupportedException {
        // This runs synchronously, so the caller waits for the process and the callback fires
        // before loadBinary returns, whereas FFmpegAndroid loads its binary in a background task.
        boolean loaded;
        try {
            Process process = new ProcessBuilder("ffmpeg", "-version")
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .start();
            loaded = process.waitFor() == 0;
        } catch (IOException e) {
            loaded = false;
        } catch (InterruptedException e) {
            loaded = false;
        }
        if (loaded) {
            handler.onSuccess();
        } else {
            handler.onFailure();
        }
    }

    /**
     * Runs `ffmpeg` + cmd on a background thread: onStart() first, onProgress(line) for each output line (lines
     * end with '\n' or '\r'), then onSuccess(output) on exit code 0 or onFailure(output) otherwise, then onFinish().
     */
    public void execute(final String[] cmd, final ExecuteBinaryResponseHandler handler) throws FFmpegCommandAlreadyRunningException {
        if (running) {
            throw new FFmpegCommandAlreadyRunningException("FFmpeg command is already running, you are only allowed to run single command at a time");
        }
        running = true;
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // onStart is posted, so it runs after execute returns, whereas FFmpegAndroid calls it on
        // the calling thread before its task starts.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handler.onStart();
            }
        });
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                List<String> command = new ArrayList<>();
                command.add("ffmpeg");
                command.addAll(Arrays.asList(cmd));
                StringBuilder output = new StringBuilder();
                boolean success = false;
                try {
                    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
                    StringBuilder line = new StringBuilder();
                    int c;
                    while ((c = reader.read()) != -1) {
                        if (c == '\n' || c == '\r') {
                            postLine(mainHandler, handler, line, output);
                        } else {
                            line.append((char) c);
                        }
                    }
                    postLine(mainHandler, handler, line, output);
                    reader.close();
                    success = process.waitFor() == 0;
                } catch (IOException e) {
                    output.append(e.getMessage());
                } catch (InterruptedException e) {
                    output.append(e.getMessage());
                }
                running = false;
                final String text = output.toString();
                final boolean ok = success;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (ok) {
                            handler.onSuccess(text);
                        } else {
                            handler.onFailure(text);
                        }
                        handler.onFinish();
                    }
                });
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private static void postLine(Handler mainHandler, final ExecuteBinaryResponseHandler handler, StringBuilder line, StringBuilder output) {
        if (line.length() == 0) {
            return;
        }
        final String text = line.toString();
        line.setLength(0);
        output.append(text).append('\n');
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handler.onProgress(text);
            }
        });
    }
}
