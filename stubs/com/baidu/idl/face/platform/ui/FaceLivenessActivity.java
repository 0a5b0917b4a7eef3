/*
 * Stand-in for the Baidu face SDK's FaceLivenessActivity: the device (camera and liveness
 * detector) is not rebuilt. The screen shows its title; the detector's part is played by calling
 * onLivenessCompletion with what it would report.
 */
package com.baidu.idl.face.platform.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.baidu.idl.face.platform.FaceStatusEnum;

import java.util.HashMap;

public class FaceLivenessActivity extends Activity {
    /** Set once the detector reports OK. */
    protected boolean mIsCompletion = false;
    private TextView titleView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleView = new TextView(this);
        setContentView(titleView);
    }

    public void SetTitle(String title) {
        titleView.setText(title);
    }

    public void onLivenessCompletion(FaceStatusEnum status, String message, HashMap<String, String> base64ImageMap) {
        if (status == FaceStatusEnum.OK) {
            mIsCompletion = true;
        }
    }
}
