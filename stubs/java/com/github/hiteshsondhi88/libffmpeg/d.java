package com.github.hiteshsondhi88.libffmpeg;

/**
 * Stands in for FFmpegAndroid's execute callback (names as the app calls them): a() start,
 * a(String) success with the output, b(String) one output line, c(String) failure with the output,
 * b() finish.
 */
public interface d {
    void a();

    void a(String message);

    void b(String message);

    void c(String message);

    void b();
}
