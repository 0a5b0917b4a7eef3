/*
 * Stand-in for the iFlytek speech SDK's error codes: the microphone and the cloud service are not rebuilt.
 */
package com.iflytek.cloud;

public class ErrorCode {
    public static final int SUCCESS = 0;
}
