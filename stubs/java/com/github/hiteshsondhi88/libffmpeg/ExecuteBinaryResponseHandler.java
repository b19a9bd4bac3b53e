package com.github.hiteshsondhi88.libffmpeg;

/**
 * Stands in for FFmpegAndroid's execute callback: onStart(), onProgress(line) for each output line,
 * onSuccess(output) or onFailure(output), then onFinish(). Each does nothing unless overridden.
 */
public class ExecuteBinaryResponseHandler {
    public void onStart() {
    }

    public void onSuccess(String message) {
    }

    public void onProgress(String message) {
    }

    public void onFailure(String message) {
    }

    public void onFinish() {
    }
}
