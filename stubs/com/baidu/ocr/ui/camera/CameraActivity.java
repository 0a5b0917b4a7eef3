/*
 * Stand-in for the Baidu OCR camera's CameraActivity: the device is not rebuilt. The camera's part
 * is played by handing the caller a result whose "idcard_image_path" names an image file.
 */
package com.baidu.ocr.ui.camera;

import android.app.Activity;

public class CameraActivity extends Activity {
    public static final String KEY_OUTPUT_FILE_PATH = "outputFilePath";
    public static final String KEY_CONTENT_TYPE = "contentType";
    public static final String CONTENT_TYPE_ID_CARD_FRONT = "IDCardFront";
}
