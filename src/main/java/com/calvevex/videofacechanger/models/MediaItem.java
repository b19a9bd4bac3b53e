package com.calvevex.videofacechanger.models;

/**
 * One template row of the video list: id, title, size text, thumbnail URL and zip URL.
 */
public class MediaItem {
    private String videoId;
    private String title;
    private String size;
    private String thumb;
    private String zip;

    public MediaItem(String videoId, String title, String size, String thumb, String zip) {
        this.videoId = videoId;
        this.title = title;
        this.size = size;
        this.thumb = thumb;
        this.zip = zip;
    }

    public String getTitle() {
        return title;
    }

    public String getSize() {
        return size;
    }

    public String getThumb() {
        return thumb;
    }

    public String getUrl() {
        return zip;
    }

    public String getVideoId() {
        return videoId;
    }
}
