// Stand-in for the app's native voice engine (libsoundtouch.so), which is not to be had.
// It implements the JNI methods that com.galtenor.kxqp.voice.SoundTouch declares and hands the
// real work on to Debian's SoundTouch library (built with float samples), mono 16 kHz:
// effect type 0 leaves the voice as it is, 3 raises the pitch, 4 lowers it, 5 plays it faster
// and 6 slower at the same pitch.
#include <jni.h>
#include <SoundTouch.h>
#include <vector>

namespace {
struct Engine {
    soundtouch::SoundTouch touch;
    bool bypass = true;
    std::vector<short> passed;
};

Engine *engine(jlong handle) { return reinterpret_cast<Engine *>(handle); }
}

extern "C" {

JNIEXPORT jlong JNICALL Java_com_galtenor_kxqp_voice_SoundTouch_newInstance(JNIEnv *, jclass) {
    return reinterpret_cast<jlong>(new Engine());
}

JNIEXPORT void JNICALL Java_com_galtenor_kxqp_voice_SoundTouch_deleteInstance(JNIEnv *, jobject, jlong handle) {
    delete engine(handle);
}

JNIEXPORT void JNICALL Java_com_galtenor_kxqp_voice_SoundTouch_setMode(JNIEnv *, jobject, jlong handle,
                                                                      jint sampleRate, jint type) {
    Engine *e = engine(handle);
    e->touch.setSampleRate(sampleRate);
    e->touch.setChannels(1);
    e->bypass = false;
    switch (type) {
        case 3: e->touch.setPitchSemiTones(7.0); break;
        case 4: e->touch.setPitchSemiTones(-6.0); break;
        case 5: e->touch.setTempoChange(50.0); break;
        case 6: e->touch.setTempoChange(-40.0); break;
        default: e->bypass = true; break;
    }
}

JNIEXPORT jint JNICALL Java_com_galtenor_kxqp_voice_SoundTouch_putSamples(JNIEnv *env, jobject, jlong handle,
                                                                         jshortArray samples, jint count) {
    Engine *e = engine(handle);
    std::vector<short> in(count);
    env->GetShortArrayRegion(samples, 0, count, in.data());
    if (e->bypass) {
        e->passed.insert(e->passed.end(), in.begin(), in.end());
        return count;
    }
    std::vector<float> floats(count);
    for (jint i = 0; i < count; i++) floats[i] = in[i] / 32768.0f;
    e->touch.putSamples(floats.data(), count);
    return count;
}

JNIEXPORT jshortArray JNICALL Java_com_galtenor_kxqp_voice_SoundTouch_receiveSamples(JNIEnv *env, jobject,
                                                                                    jlong handle) {
    Engine *e = engine(handle);
    std::vector<short> out;
    if (e->bypass) {
        out.swap(e->passed);
    } else {
        std::vector<float> floats(e->touch.numSamples());
        unsigned int got = floats.empty() ? 0 : e->touch.receiveSamples(floats.data(), floats.size());
        out.resize(got);
        for (unsigned int i = 0; i < got; i++) {
            float v = floats[i] * 32768.0f;
            out[i] = (short) (v > 32767.0f ? 32767.0f : (v < -32768.0f ? -32768.0f : v));
        }
    }
    jshortArray result = env->NewShortArray(out.size());
    env->SetShortArrayRegion(result, 0, out.size(), out.data());
    return result;
}

JNIEXPORT void JNICALL Java_com_galtenor_kxqp_voice_SoundTouch_flush(JNIEnv *, jobject, jlong handle) {
    Engine *e = engine(handle);
    if (!e->bypass) e->touch.flush();
}

}
