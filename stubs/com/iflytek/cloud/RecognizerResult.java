/*
 * Stand-in for the iFlytek speech SDK's recogniser result: the microphone and the cloud service are not rebuilt.
 */
package com.iflytek.cloud;

public class RecognizerResult {
    private final String resultString;

    public RecognizerResult(String resultString) {
        this.resultString = resultString;
    }

    public String getResultString() {
        return resultString;
    }
}
