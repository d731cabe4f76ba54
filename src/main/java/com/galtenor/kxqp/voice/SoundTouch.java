/*
 * Keeps a native instance as a long handle that the instance methods pass to native calls; the
 * first constructor call also creates the shared SoundHelper that the static methods need.
 */
package com.galtenor.kxqp.voice;

public final class SoundTouch {
    public static boolean loaded;
    public static SoundHelper helper;

    static {
        // Unlike SoundHelper, a failed load here is not caught and fails class initialization.
        System.loadLibrary("soundtouch");
    }

    private static final native long newInstance();

    public final native void deleteInstance(long handle);

    public final native void setMode(long handle, int modeId, int value);

    public final native int putSamples(long handle, short[] samples, int numSamples);
    private final native short[] receiveSamples(long handle);
    public final native void flush(long handle);
    public long handle = 0;
    public SoundTouch() {
        handle = newInstance();
        if(helper==null){
            helper = new SoundHelper();
        }
    }

    public static void setCallback(SoundCallback callback) {
        helper.callback = callback;
    }

    public final short[] getSamples() {
        return receiveSamples(handle);
    }

    public static int exportAudio(int id, String input, String output) {

        helper.outputPath = output;
        // Ids are shifted down by six, so id 7 reaches native code as effect 1.
        int effect = id - 6;
        int result = helper.saveAudio(effect, input, output);
        return result;
    }

}
