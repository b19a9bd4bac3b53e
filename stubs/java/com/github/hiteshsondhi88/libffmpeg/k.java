package com.github.hiteshsondhi88.libffmpeg;

/**
 * Stands in for FFmpegAndroid's loadBinary callback (names as the app calls them): c() failure,
 * d() loaded.
 */
public interface k {
    void c();

    void d();
}
