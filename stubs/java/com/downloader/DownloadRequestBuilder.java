/*
 * Carries only the url, folder and name; PRDownloader's builder also takes headers and timeouts.
 */
package com.downloader;

/**
 * Stands in for PRDownloader's DownloadRequestBuilder (PRDownloader is not served).
 */
public class DownloadRequestBuilder {
    private final String url;
    private final String dirPath;
    private final String fileName;

    DownloadRequestBuilder(String url, String dirPath, String fileName) {
        this.url = url;
        this.dirPath = dirPath;
        this.fileName = fileName;
    }

    public DownloadRequest build() {
        return new DownloadRequest(url, dirPath, fileName);
    }
}
