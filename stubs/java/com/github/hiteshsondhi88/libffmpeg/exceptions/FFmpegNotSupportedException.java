package com.github.hiteshsondhi88.libffmpeg.exceptions;

/**
 * Stands in for FFmpegAndroid's exception of the same name.
 */
public class FFmpegNotSupportedException extends Exception {

    public FFmpegNotSupportedException(String message) {
        super(message);
    }
}
