/*
 * Holds a position and duration pair, which Player sends as the payload of Handler messages.
 */
package com.example.changevoice.data;

public final class Progress {
    public int duration;
    public int position;

    public Progress(int position, int duration) {
        this.position = position;
        this.duration = duration;
    }
}
