/*
 * Stand-in for the Baidu face SDK's FaceSDKManager: the device (camera and liveness detector) is not
 * rebuilt. initialize keeps what it is given and grants nothing; no licence is checked.
 */
package com.baidu.idl.face.platform;

import android.content.Context;

public class FaceSDKManager {
    private static final FaceSDKManager instance = new FaceSDKManager();
    private Context context;
    private String licenseId;
    private String licenseFileName;
    private FaceConfig faceConfig = new FaceConfig();

    public static FaceSDKManager getInstance() {
        return instance;
    }

    public void initialize(Context context, String licenseId, String licenseFileName) {
        this.context = context.getApplicationContext();
        this.licenseId = licenseId;
        this.licenseFileName = licenseFileName;
    }

    public FaceConfig getFaceConfig() {
        return faceConfig;
    }

    public void setFaceConfig(FaceConfig faceConfig) {
        this.faceConfig = faceConfig;
    }
}
