/*
 * Stand-in for the iFlytek speech SDK's SpeechRecognizer: the microphone and the cloud service are not rebuilt.
 */
package com.iflytek.cloud;

import android.content.Context;

/**
 * Whoever plays the microphone and the cloud (the start, the tests) hands the listening session
 * volume levels and results with deliverVolume and deliverResult.
 */
public class SpeechRecognizer extends SpeechParameters {
    private static SpeechRecognizer recognizer;
    private RecognizerListener listener;

    public static synchronized SpeechRecognizer createRecognizer(Context context, InitListener initListener) {
        recognizer = new SpeechRecognizer();
        initListener.onInit(ErrorCode.SUCCESS);
        return recognizer;
    }

    public static SpeechRecognizer getRecognizer() {
        return recognizer;
    }

    public int startListening(RecognizerListener listener) {
        this.listener = listener;
        listener.onBeginOfSpeech();
        return ErrorCode.SUCCESS;
    }

    public boolean isListening() {
        return listener != null;
    }

    /** Ends the recording; the session's results still follow, up to the last one. */
    public void stopListening() {
        if (listener != null) {
            listener.onEndOfSpeech();
        }
    }

    public void cancel() {
        listener = null;
    }

    public boolean destroy() {
        cancel();
        return true;
    }

    public void deliverVolume(int volume) {
        if (listener != null) {
            listener.onVolumeChanged(volume, new byte[0]);
        }
    }

    /** A result in the cloud's JSON form; the last one ends the session. */
    public void deliverResult(String json, boolean isLast) {
        if (listener != null) {
            RecognizerListener current = listener;
            if (isLast) {
                listener = null;
            }
            current.onResult(new RecognizerResult(json), isLast);
        }
    }
}
