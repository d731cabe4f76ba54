/*
 * Robolectric shadows that make the test host answer as a phone would. SpeakerTrack extends
 * ShadowAudioTrack: it reports the playback head position from a volatile counter that the speaker
 * updates, and it reports the playback rate from the real track's sample rate. MediaImages sends
 * MediaStore.Images.Media.getBitmap back to the real static method through the MediaReflector
 * interface. Without that interface, the shadow would only call itself.
 */
package com.example.changevoice.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.media.AudioTrack;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.io.IOException;

/**
 * The host's part, not the app's: where Robolectric's own stand-ins answer other than a phone does,
 * these answer as the phone (registered in robolectric.properties).
 */
public final class PhoneShadows {
    /**
     * The class is never instantiated. Only its nested shadow classes are used.
     */
    private PhoneShadows() {
    }

    /** A track of the phone's speaker reports the frames the speaker has played and its rate. */
    @Implements(AudioTrack.class)
    public static class SpeakerTrack extends ShadowAudioTrack {
        /**
         * Robolectric injects the AudioTrack that this shadow stands behind, which gives the rate
         * its sample rate.
         */
        @RealObject
        private AudioTrack track;
        /** Set by the speaker as it plays. */
        volatile int played;

        @Implementation
        @Override
        protected int getPlaybackHeadPosition() {
            return played;
        }

        @Implementation
        protected int native_get_playback_rate() {
            // The reported rate always equals the sample rate the track was built with.
            return track.getSampleRate();
        }
    }

    /** The media store decodes the image that a URI names, as Android's own code does. */
    @Implements(MediaStore.Images.Media.class)
    public static class MediaImages {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            // Calling MediaStore.Images.Media.getBitmap here would call this shadow again. The
            // @Static @Direct reflector calls the unshadowed static method instead.
            return reflector(MediaReflector.class).getBitmap(resolver, uri);
        }
    }

    @ForType(MediaStore.Images.Media.class)
    interface MediaReflector {
        @Static
        @Direct
        Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException;
    }
}
