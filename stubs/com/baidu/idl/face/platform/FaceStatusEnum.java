/*
 * Stand-in for the Baidu face SDK's FaceStatusEnum: the device is not rebuilt; only the statuses
 * the app tells apart.
 */
package com.baidu.idl.face.platform;

public enum FaceStatusEnum {
    OK, Error_DetectTimeout, Error_LivenessTimeout, Error_Timeout
}
