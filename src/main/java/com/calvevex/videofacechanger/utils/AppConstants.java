package com.calvevex.videofacechanger.utils;

public class AppConstants {

    public static final String VIDEO_EXTENSION = ".mp4";

    /**
     * The server URL, a setting: the system property "api.url"; callers append "get-user.php?" etc.
     */
    public static final String API_URL = System.getProperty("api.url", "https://api.example/facetovideo/api/");
}
