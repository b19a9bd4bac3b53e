package com.github.hiteshsondhi88.libffmpeg;

/**
 * Stands in for FFmpegAndroid's loadBinary callback: onSuccess() when loaded, else onFailure().
 * Each does nothing unless overridden.
 */
public class LoadBinaryResponseHandler {
    public void onFailure() {
    }

    public void onSuccess() {
    }
}
