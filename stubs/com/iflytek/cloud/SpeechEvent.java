/*
 * Stand-in for the iFlytek speech SDK's event names: the microphone and the cloud service are not rebuilt.
 */
package com.iflytek.cloud;

public class SpeechEvent {
    public static final int EVENT_SESSION_ID = 1;
    public static final int EVENT_TTS_BUFFER = 2;
    public static final String KEY_EVENT_SESSION_ID = "session_id";
    public static final String KEY_EVENT_TTS_BUFFER = "tts_buffer";
}
