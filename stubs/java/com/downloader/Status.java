package com.downloader;

/**
 * Stands in for PRDownloader's Status (PRDownloader is not served).
 */
public enum Status {
    RUNNING,
    PAUSED,
    COMPLETED,
    FAILED,
    UNKNOWN
}
