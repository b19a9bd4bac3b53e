package com.downloader;

/**
 * Stands in for PRDownloader's OnProgressListener (PRDownloader is not served).
 */
public interface OnProgressListener {
    void onProgress(Progress progress);
}
