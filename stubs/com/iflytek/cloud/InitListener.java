/*
 * Stand-in for the iFlytek speech SDK's init listener: the microphone and the cloud service are not rebuilt.
 */
package com.iflytek.cloud;

public interface InitListener {
    void onInit(int code);
}
