/*
 * One-method listener, called once a voice render has finished, with its effect.
 */
package com.galtenor.kxqp.voice;

/**
 * Told when a voice has been rendered to its output file.
 */
public interface SoundCallback {
    void onSoundFinish(int effect);
}
