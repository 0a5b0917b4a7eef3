/*
 * License ID and license file name, held as mutable public static strings.
 */
package com.obraren.dzcf;

public class FaceConfig {

    /**
     *  序列号：在百度 AI开放平台开通授权后生成
     */
    public static String licenseID = "YOUR_LICENSE_ID";
    /**
     * 授权文件
     */
    public static String licenseFileName = "idl-license.face-android";



}
