/*
 * Packs 16-bit samples into little-endian bytes, two per sample, so sample 0x1234 becomes bytes
 * 0x34, 0x12.
 */
package com.galtenor.kxqp.voice;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class PcmConverter {
    public static byte[] toBytes(short[] shorts) {
        byte[] bytes = new byte[shorts.length * 2];
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(shorts);
        return bytes;
    }
}
