/*
 * Wraps the inherited face-liveness screen and turns its completion into an activity result. A
 * successful run returns the last captured image as a base64 string under BASE64_FACE_IMAGE. The
 * three timeout statuses return RESULT_OK with FACE_TIME_OUT set to "yes", and other statuses
 * leave the activity open.
 */
package com.obraren.dzcf;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.baidu.idl.face.platform.FaceStatusEnum;
import com.baidu.idl.face.platform.ui.FaceLivenessActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 人脸录入/采集
 */
public class FaceLivenessExpActivity extends FaceLivenessActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title comes from the caller's TITLE extra.
        String title = getIntent().getStringExtra("TITLE");
        super.SetTitle(title);

    }

    @Override
    public void onLivenessCompletion(FaceStatusEnum status, String message, HashMap<String, String> base64ImageMap) {
        super.onLivenessCompletion(status, message, base64ImageMap);

        // mIsCompletion is inherited; both it and an OK status are needed before a result is sent.
        if (status == FaceStatusEnum.OK && mIsCompletion) {
            Set<Map.Entry<String, String>> entries = base64ImageMap.entrySet();
            int imageSize = base64ImageMap.size();
            // With three images, index reaches 3 on the third entry in the map's iteration order,
            // and that value is returned; a HashMap does not keep insertion order.
            if (imageSize >= 1) {
                // 取最后一张图片
                int index = 0;
                for (Map.Entry<String, String> entry : entries) {
                    index++;
                    if (index == imageSize) {
                        String value = entry.getValue();
                        finishActivity(value,false);
                        break;
                    }
                }
            } else {
                // An empty image map gives a canceled result.
                finishActivity(null,false);
            }
        }else if(status == FaceStatusEnum.Error_DetectTimeout ||
                status == FaceStatusEnum.Error_LivenessTimeout ||
                status == FaceStatusEnum.Error_Timeout){

            finishActivity(null,true);

        }
    }

    private void finishActivity(String base64Img,boolean bIsTimeOut) {
        //给被调用Activity设置结果值
        if(bIsTimeOut){
            Intent intent = new Intent();
            intent.putExtra(ConstantValue.FACE_TIME_OUT,"yes");
            setResult(RESULT_OK, intent);
            finish();
        }else{
            // A null or empty base64 string is reported as RESULT_CANCELED with no data.
            if(!TextUtils.isEmpty(base64Img)){
                Intent intent = new Intent();
                intent.putExtra(ConstantValue.BASE64_FACE_IMAGE,base64Img);
                setResult(RESULT_OK, intent);
                finish();
            }else{
                setResult(RESULT_CANCELED, null);
                finish();
            }
        }
    }


    @Override
    public void finish() {
        super.finish();
    }
}
