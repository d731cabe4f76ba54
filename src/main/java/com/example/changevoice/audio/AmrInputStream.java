package com.example.changevoice.audio;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * InputStream of PCM bytes decoded from track 0 of an audio/3gpp file, configured as 8 kHz mono.
 */
public final class AmrInputStream extends InputStream {
    private final byte[] pcmBuffer;
    private int pcmLength;
    private int pcmPos;
    private boolean inputEnded;
    private boolean outputEnded;
    private MediaCodec codec;
    private MediaExtractor extractor;
    private MediaCodec.BufferInfo bufferInfo;
    private ByteBuffer[] inputBuffers;
    private ByteBuffer[] outputBuffers;
    private byte[] singleByte;

    private long presentationTime;

    public AmrInputStream(String path) throws IOException {
        // Holds one decoder output buffer. 320 bytes is 160 16-bit samples, which is 20 ms at 8
        // kHz mono.
        this.pcmBuffer = new byte[320];
        this.pcmLength = 0;
        this.pcmPos = 0;
        this.inputBuffers = null;
        this.outputBuffers = null;
        this.singleByte = new byte[1];
        this.presentationTime = 0L;
        this.extractor = new MediaExtractor();
        try {
            this.extractor.setDataSource(path);
        } catch (IOException ex) {
            ex.printStackTrace();
            this.extractor = null;
            // When the source cannot be opened, codec stays null. Every read then throws
            // IllegalStateException, while close still works.
            return;
        }
        // Track 0 is taken as the audio track to decode.
        this.extractor.selectTrack(0);
        final MediaFormat mediaFormat = new MediaFormat();
        mediaFormat.setString("mime", "audio/3gpp");
        mediaFormat.setInteger("sample-rate", 8000);
        mediaFormat.setInteger("channel-count", 1);
        mediaFormat.setInteger("bitrate", 0);
        (this.codec = MediaCodec.createDecoderByType("audio/3gpp")).configure(mediaFormat, null, null, 0);
        this.codec.start();
        this.bufferInfo = new MediaCodec.BufferInfo();
        this.inputBuffers = this.codec.getInputBuffers();
        this.outputBuffers = this.codec.getOutputBuffers();
    }

    @Override
    public final int read() {
        if (this.read(this.singleByte, 0, 1) == 1) {
            // Masked to 0-255 so that a 0xFF byte is not returned as -1 (end of stream).
            return this.singleByte[0] & 0xFF;
        }
        return -1;
    }

    @Override
    public final int read(final byte[] buffer) {
        return this.read(buffer, 0, buffer.length);
    }

    @Override
    public final int read(final byte[] buffer, final int offset, int length) {
        if (this.codec == null) {
            throw new IllegalStateException("not open");
        }
        // Refills only when the current buffer is fully consumed and the decoder has not yet
        // flagged its last output.
        if (this.pcmPos >= this.pcmLength && !this.outputEnded) {
            this.pcmPos = 0;
            this.pcmLength = 0;
            // Feeds input without waiting (timeout 0) until no input buffer is free or the
            // extractor runs out.
            while (!this.inputEnded) {
                final int inputIndex = this.codec.dequeueInputBuffer(0L);
                if (inputIndex < 0) {
                    break;
                }
                final ByteBuffer byteBuffer = this.inputBuffers[inputIndex];
                int sampleSize;
                // A negative size means no more samples, so an empty buffer is queued with the
                // end-of-stream flag, which is later tested on output to set outputEnded.
                if ((sampleSize = this.extractor.readSampleData(byteBuffer, 0)) < 0) {
                    sampleSize = 0;
                    this.inputEnded = true;
                } else {
                    this.presentationTime = this.extractor.getSampleTime();
                }
                // The final empty buffer reuses the timestamp of the last real sample.
                this.codec.queueInputBuffer(inputIndex, 0, sampleSize, this.presentationTime,
                        this.inputEnded ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                if (!this.inputEnded) {
                    this.extractor.advance();
                }
            }
            int outputIndex;
            do {
                // Waits with no timeout and loops past any negative status until a real output
                // buffer index arrives.
                outputIndex = this.codec.dequeueOutputBuffer(this.bufferInfo, -1L);
                // The codec's output buffers changed, so they are fetched again.
                if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    this.outputBuffers = this.codec.getOutputBuffers();
                }
            } while (outputIndex < 0);
            this.pcmLength = this.bufferInfo.size;
            // Each decoded buffer must fit in the 320-byte pcmBuffer. A larger one makes get throw
            // IndexOutOfBoundsException.
            this.outputBuffers[outputIndex].get(this.pcmBuffer, 0, this.pcmLength);
            this.codec.releaseOutputBuffer(outputIndex, false);
            if ((this.bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                this.outputEnded = true;
            }
        }
        // Copies at most what remains of the current buffer, so one call never spans two decoder
        // buffers.
        if (this.pcmPos < this.pcmLength) {
            if (length > this.pcmLength - this.pcmPos) {
                length = this.pcmLength - this.pcmPos;
            }
            System.arraycopy(this.pcmBuffer, this.pcmPos, buffer, offset, length);
            this.pcmPos += length;
            return length;
        }
        if (this.inputEnded && this.outputEnded) {
            return -1;
        }
        // An empty output buffer that is not the last one yields 0 rather than -1.
        return 0;
    }

    @Override
    public final void close() {
        try {
            // Fields are nulled in finally even if a release throws, so a later close or finalize
            // does not release them again.
            if (this.codec != null) {
                this.codec.release();
            }
            if (this.extractor != null) {
                this.extractor.release();
            }
        } finally {
            this.codec = null;
            this.extractor = null;
        }
    }

    @Override
    protected final void finalize() {
        if (this.codec != null) {
            Log.w("AmrOutputStream", "AmrInputStream wasn't closed");
            this.codec.release();
        }
        if (this.extractor != null) {
            this.extractor.release();
        }
    }

}
