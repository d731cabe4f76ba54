/*
 * Pairs a playback time with a byte array, both set only through the two-argument constructor.
 */
package com.example.changevoice.data;

public final class PcmChunk {
    private byte[] data;
    private int time;

    public PcmChunk() {
    }

    public PcmChunk(int time, byte[] data) {
        this.time = time;
        this.data = data;
    }
}
