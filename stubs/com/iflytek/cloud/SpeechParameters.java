/*
 * Stand-in for the iFlytek speech SDK's session parameters: the microphone and the cloud service are not rebuilt.
 */
package com.iflytek.cloud;

import java.util.HashMap;
import java.util.Map;

abstract class SpeechParameters {
    private final Map<String, String> parameters = new HashMap<>();

    /** Keeps a parameter; PARAMS with null clears them all. */
    public boolean setParameter(String key, String value) {
        if (SpeechConstant.PARAMS.equals(key) && value == null) {
            parameters.clear();
        } else {
            parameters.put(key, value);
        }
        return true;
    }

    public String getParameter(String key) {
        return parameters.get(key);
    }
}
