package com.downloader;

/**
 * Stands in for PRDownloader's Progress (PRDownloader is not served): bytes written so far and the
 * size the server announced (-1 when it announced none).
 */
public class Progress {
    public long currentBytes;
    public long totalBytes;

    public Progress(long currentBytes, long totalBytes) {
        this.currentBytes = currentBytes;
        this.totalBytes = totalBytes;
    }
}
