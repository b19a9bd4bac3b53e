package com.downloader;

/**
 * Stands in for PRDownloader's Error (PRDownloader is not served): why a download failed.
 */
public class Error {
    private final String message;

    public Error(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
