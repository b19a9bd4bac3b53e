package com.github.hiteshsondhi88.libffmpeg.exceptions;

/**
 * Stands in for FFmpegAndroid's exception of the same name: thrown by execute while a command runs.
 */
public class FFmpegCommandAlreadyRunningException extends Exception {

    public FFmpegCommandAlreadyRunningException(String message) {
        super(message);
    }
}
