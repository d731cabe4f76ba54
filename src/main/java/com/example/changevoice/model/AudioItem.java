package com.example.changevoice.model;

/**
 * One audio file entry; every new item starts unchecked.
 */
public final class AudioItem {
    public boolean checked;
    public String path;
    public int sampleRate;
    public int channels;

    public AudioItem(String path, int sampleRate, int channels) {
        this.path = path;
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.checked = false;
    }
}
