/*
 * Stand-in for the iFlytek speech SDK's SpeechSynthesizer: the microphone and the cloud service are not rebuilt.
 */
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Speaking begins at once and completes on the main looper's next turn; pause holds the
 * completion, resume gives it back, stop ends the speech.
 */
public class SpeechSynthesizer extends SpeechParameters {
    private static SpeechSynthesizer synthesizer;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable completion = this::complete;
    private SynthesizerListener listener;

    public static synchronized SpeechSynthesizer createSynthesizer(Context context, InitListener initListener) {
        synthesizer = new SpeechSynthesizer();
        initListener.onInit(ErrorCode.SUCCESS);
        return synthesizer;
    }

    public static SpeechSynthesizer getSynthesizer() {
        return synthesizer;
    }

    /**
     * The text is never used: no audio is made and no progress callbacks come, unlike iFlytek's
     * synthesizer, which speaks the text and reports its progress.
     */
    public int startSpeaking(String text, SynthesizerListener listener) {
        handler.removeCallbacks(completion);
        this.listener = listener;
        listener.onSpeakBegin();
        handler.post(completion);
        return ErrorCode.SUCCESS;
    }

    public void pauseSpeaking() {
        if (listener != null) {
            handler.removeCallbacks(completion);
            listener.onSpeakPaused();
        }
    }

    public void resumeSpeaking() {
        if (listener != null) {
            listener.onSpeakResumed();
            handler.post(completion);
        }
    }

    public void stopSpeaking() {
        handler.removeCallbacks(completion);
        complete();
    }

    public boolean destroy() {
        handler.removeCallbacks(completion);
        listener = null;
        return true;
    }

    private void complete() {
        if (listener != null) {
            SynthesizerListener current = listener;
            listener = null;
            current.onCompleted(null);
        }
    }
}
