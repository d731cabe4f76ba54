/*
 * Loads three native libraries at class initialization and declares a native call taking an effect
 * id plus input and output paths.
 */
package com.galtenor.kxqp.voice;

public final class SoundHelper {
    SoundCallback callback;
    String outputPath;

    static {
        // Separate try blocks let later libraries still load when an earlier one fails.
        try {
            System.loadLibrary("example");
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            System.loadLibrary("fmod");
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            System.loadLibrary("stlport_shared");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    final native int saveAudio(int effectId, String inputFile, String outputFile);
}
