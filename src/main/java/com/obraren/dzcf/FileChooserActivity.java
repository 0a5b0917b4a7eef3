/*
 * Lets the user pick an image from the gallery or take one with the camera, then returns its Uri
 * to the caller through setResult. onCreate requests the camera and storage permissions under code
 * 19 when any is missing, and shows a bottom dialog once they are granted. The gallery and camera
 * choices start other activities whose results come back in onActivityResult. There the image is
 * rotated by the degree read from its file, optionally sent to CropperActivity, and returned.
 * Branches that end without an image call sendValueBackToWebview with null, which finishes with
 * RESULT_CANCELED.
 */
package com.obraren.dzcf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.obraren.dzcf.utils.FileUtils;
import com.obraren.dzcf.utils.GetPathFromUri4kitkat;
import com.obraren.dzcf.utils.ImageUtil;
import com.obraren.dzcf.utils.PermissionUtils;

import java.io.File;

public class FileChooserActivity extends Activity {

    /**
     * Set just before the dialog is dismissed for gallery or camera, so the dismiss listener does
     * not cancel the activity while that request is pending.
     */
    private boolean mbTakePhoto = false;
    /**
     * When true, gallery and camera results go to CropperActivity instead of being returned at
     * once.
     */
    private boolean bIsNeedCrop = false;
    /**
     * Passed to cropImageUri as width, height and aspect values.
     */
    private int cropImageW=0;
    private int cropImageH=0;
    /**
     * Path the camera writes to; onActivityResult reads it back to rotate the photo and check that
     * it exists.
     */
    String imageTakePaths;//相机图片地址

    String cropImagePath;//裁剪图片路径
    Uri cropImageUri;//裁剪图片Uri
    /**
     * FileProvider content Uri for imageTakePaths, handed to the camera and returned to the
     * caller.
     */
    Uri cameraUri;//相机图片Uri
    /**
     * Both must be granted before the chooser dialog appears.
     */
    private String[] permissions = {
            android.Manifest.permission.CAMERA,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_chooser);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // check the permission.检测权限
        if (PermissionUtils.lacksPermissions(this,this.permissions)){
            // Code 19 is matched in onRequestPermissionsResult, which shows the dialog once the
            // permissions are granted.
            PermissionUtils.checkPermissionArray(this,this.permissions,19);
        }else{
            onShowFileChooserDialog();
        }
    }

    // This process may be killed while the camera app is open, so the photo's file and Uri are
    // kept for the recreated activity that gets the camera's result.
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("imageTakePaths", imageTakePaths);
        outState.putParcelable("cameraUri", cameraUri);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restored before onActivityResult delivers the camera result, so the photo path is
        // available there.
        imageTakePaths = savedInstanceState.getString("imageTakePaths");
        cameraUri = savedInstanceState.getParcelable("cameraUri");
    }

    //显示Dialog
    private void onShowFileChooserDialog(){
        final Dialog mCameraDialog = new Dialog(this, R.style.BottomDialog);
        LinearLayout root = (LinearLayout) LayoutInflater.from(this).inflate(
                R.layout.dialog_bottom, null);

        //监听事件
        mCameraDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Dismissal through the cancel button or any other way leaves mbTakePhoto false
                // and ends the activity as canceled; the gallery and camera buttons set it first.
                if(!mbTakePhoto){
                    sendValueBackToWebview(null);
                }
            }
        });

        //初始化视图
        root.findViewById(R.id.btn_choose_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mbTakePhoto = true;
                takePhotoFromGallery();//从图库选择
                mCameraDialog.dismiss();
            }
        });
        root.findViewById(R.id.btn_open_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mbTakePhoto = true;
                takePhotoFromCamera();//启动相机
                mCameraDialog.dismiss();
            }
        });
        root.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCameraDialog.dismiss();
            }
        });
        //设置Content view
        mCameraDialog.setContentView(root);
        Window dialogWindow = mCameraDialog.getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.x = 0;
        lp.y = 0;
        // Full screen width with gravity BOTTOM pins the dialog across the bottom edge.
        lp.width = getResources().getDisplayMetrics().widthPixels;
        // A 0 spec is MeasureSpec.UNSPECIFIED, so the root is measured at its natural height,
        // which then sizes the dialog.
        root.measure(0, 0);
        lp.height = root.getMeasuredHeight();
        lp.alpha = 9f;
        dialogWindow.setAttributes(lp);
        mCameraDialog.show();

    }

    /**
     * android 启动相册
     */
    private void takePhotoFromGallery() {
        // GET_CONTENT with CATEGORY_OPENABLE asks for images that can be opened as streams; the
        // chooser wrapper lets the user pick the app.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        Intent destIntent = new Intent(Intent.ACTION_CHOOSER);
        destIntent.putExtra(Intent.EXTRA_INTENT, intent);
        destIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
        startActivityForResult(destIntent, ConstantValue.REQUEST_UPLOAD_FILE_FROM_GALLERY_CODE);
    }

    /**
     * android 启动相机
     */
    private void takePhotoFromCamera(){
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Each photo gets a new path from the current millisecond time under /temp/ on external
        // storage.
        imageTakePaths = Environment.getExternalStorageDirectory().getPath()+"/temp/"+System.currentTimeMillis()+".jpg";
        File imageFile=new File(imageTakePaths);
        //创建File对象，用于存储拍照的图片
        if(!imageFile.exists()){
            imageFile.getParentFile().mkdirs();
        }else if (imageFile.exists()){
            imageFile.delete();
        }

        cameraUri = Uri.fromFile(imageFile);
        // The FileProvider Uri replaces the file Uri; the authority string must match a provider
        // declared for the app, or getUriForFile throws.
        cameraUri = FileProvider.getUriForFile(this,"com.obraren.dzcf.fileprovider",imageFile);

        // With EXTRA_OUTPUT the camera writes the full image to this Uri, so the photo is found
        // through imageTakePaths rather than the result Intent.
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT,cameraUri);
        Intent destIntent = Intent.createChooser(captureIntent, "Image Browser");
        startActivityForResult(destIntent, ConstantValue.REQUEST_UPLOAD_FILE_FROM_CAMERA_CODE);
    }

    /**
     * 裁剪图片
     * @param activity 调用者activity
     * @param uri 原始图片
     * @param cropImageUri 输出图片
     * @param width 裁剪宽度
     * @param height 裁剪高度
     * @param aspectX 比例x
     * @param aspectY 比例y
     */
    public void cropImageUri(Activity activity, Uri uri, Uri cropImageUri,
                             int width, int height, int aspectX, int aspectY, int REQUEST_CODE) {
        // CropperActivity receives uri as its srcUriString extra, and its result arrives here
        // under REQUEST_UPLOAD_FILE_FROM_CROP_EX.
        Intent intent=  new Intent(this,  CropperActivity.class);
        intent.putExtra("srcUriString", uri.toString());
        startActivityForResult(intent,ConstantValue.REQUEST_UPLOAD_FILE_FROM_CROP_EX);
    }

    /**
     * 回调方法
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Cropper result: a failure or cancel ends this activity as canceled.
        if (requestCode==ConstantValue.REQUEST_UPLOAD_FILE_FROM_CROP_EX){
            if (data != null && resultCode == RESULT_OK) {
                Uri uri= data.getData();
                return;
            }else
            {
                sendValueBackToWebview(null);
                return;
            }
        }
        else if (requestCode==ConstantValue.REQUEST_UPLOAD_FILE_FROM_GALLERY_CODE) {//从相册选一张图片
            // A canceled pick ends with no Uri.
            if (resultCode != RESULT_OK) {
                sendValueBackToWebview(null);
                return;
            }
            Uri uri= data==null?null:data.getData();
            if (uri != null){
                // Rotation needs a file path; when the Uri cannot be resolved to one, the image is
                // returned unrotated.
                String path = GetPathFromUri4kitkat.getPath(this, uri);
                //旋转处理
                if (path != null){
                    try {
                        int degree= FileUtils.readPictureFileDegree(path);
                        // For example a degree of 90 decodes the file, passes 90 to
                        // ImageUtil.rotateBitmap and writes the result over the same path.
                        if (degree!=0){//需要旋转图片,保存后覆盖原文件
                            Bitmap bmp=BitmapFactory.decodeFile(path);
                            if (bmp!=null){
                                Bitmap rotatedBmp=ImageUtil.rotateBitmap(bmp, degree);
                                if (rotatedBmp!=null){
                                    ImageUtil.saveImage(rotatedBmp, path);
                                    rotatedBmp.recycle();
                                }
                                bmp.recycle();
                            }
                        }
                    } catch (Exception e) {
                        // A failure during rotation is only logged, and the unrotated image is
                        // still returned.
                        e.printStackTrace();
                    }
                }
            }

            if (bIsNeedCrop) {
                // A fresh timestamped path for the cropped copy, made the same way as the camera
                // path.
                cropImagePath = Environment.getExternalStorageDirectory().getPath() + "/temp/" + System.currentTimeMillis() + ".jpg";
                File file = new File(cropImagePath);
                if (!file.exists()) {
                    file.getParentFile().mkdirs();
                } else if (file.exists()) {
                    file.delete();
                }
                cropImageUri = Uri.fromFile(file);
                cropImageUri(this, data == null ? null : data.getData(), cropImageUri, cropImageW, cropImageH,
                        cropImageW, cropImageH, ConstantValue.REQUEST_UPLOAD_FILE_FROM_CROP);
                return;
            } else {//不裁剪
                // Without cropping the original gallery Uri is returned, even when the file behind
                // it was rewritten.
                sendValueBackToWebview(data == null ? null : data.getData());
            }
        }else if(requestCode==ConstantValue.REQUEST_UPLOAD_FILE_FROM_CAMERA_CODE){//相机完成图片后
            if (resultCode != RESULT_OK) {
                sendValueBackToWebview(null);
                return;
            }
            // Read from the field, which survives recreation through the saved instance state.
            String path = this.imageTakePaths;
            //旋转处理
            try {
                int degree= FileUtils.readPictureFileDegree(path);
                if (degree!=0){//需要旋转图片,保存后覆盖原文件
                    Bitmap bmp=BitmapFactory.decodeFile(path);
                    if (bmp!=null){
                        Bitmap rotatedBmp=ImageUtil.rotateBitmap(bmp,degree);
                        if (rotatedBmp!=null){
                            ImageUtil.saveImage(rotatedBmp, path);
                            rotatedBmp.recycle();
                        }
                        bmp.recycle();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (bIsNeedCrop) {
                cropImagePath = Environment.getExternalStorageDirectory().getPath() + "/temp/" + System.currentTimeMillis() + ".jpg";
                File file = new File(cropImagePath);
                if (!file.exists()) {
                    file.getParentFile().mkdirs();
                } else if (file.exists()) {
                    file.delete();
                }
                cropImageUri = Uri.fromFile(file);
                cropImageUri(this, cameraUri, cropImageUri, cropImageW, cropImageH,
                        cropImageW, cropImageH, ConstantValue.REQUEST_UPLOAD_FILE_FROM_CROP);
                return;
            } else {//不裁剪
                File newImageFile = new File(this.imageTakePaths);
                // If the camera reported success but wrote no file, the result is canceled.
                if (!newImageFile.exists()) {
                    cameraUri = Uri.parse("");
                    sendValueBackToWebview(null);
                } else {
                    sendValueBackToWebview(cameraUri);
                }
            }
        }
        // Reached only by branches that do not return early, and by other request codes.
        super.onActivityResult(requestCode, resultCode, data);
    }

    //动态权限管理
    @Override
    public void onRequestPermissionsResult(int requestCode,@NonNull String[] permissions,
            @NonNull int[] grantResults) {

        switch (requestCode) {
            // Matches the code used in onCreate.
            case 19:
                // When every result is granted the dialog is shown; otherwise, if a permission is
                // still missing, the user is sent to the settings screen with a hint string.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    onShowFileChooserDialog();
                } else if (PermissionUtils.lacksPermissions(this, permissions)) {
                    PermissionUtils.openSettingActivity(this, getResources().getString(R.string.lacksPermissions_filechoose_hint));
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * A null Uri sets RESULT_CANCELED and a non-null one RESULT_OK; the Intent is attached in both
     * cases and the activity finishes.
     */
    private void sendValueBackToWebview(Uri uri) {
        Intent intent = new Intent();
        intent.setData(uri);
        if(uri!=null){
            setResult(RESULT_OK, intent);
        }else{
            setResult(RESULT_CANCELED, intent);
        }
        finish();
    }

}
