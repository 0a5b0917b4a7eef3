/*
 * Sends certificate applications as JSON over HTTP POST and, when the server accepts one,
 * downloads the resulting certificates into fields that the getters read back. Each public
 * operation builds a JSON body and hands it to a RunThread, which posts it through makeRequest and
 * records the server's code and msg. The operation then joins that thread, so the caller blocks
 * until the reply is in. A code of "0" leads into CertDownload, which posts the key and request
 * data, unpacks P7b, DoubleP7b and the encrypted private key from the reply, and stores them. Any
 * other code, or a JSON or interrupt error, maps to a ResultCodes value.
 */
package com.calrefen.com.SecureCoreApi;

import static android.content.ContentValues.TAG;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every request method runs its network call on a RunThread and waits for it with join, so a
 * caller can block for up to the connect and read timeouts before a result comes back.
 */
public class CertRequest extends SecureCoreApi {

    /** Where NewCert sends the application. */
    public static String NEW_APPLY_URL = "http://10.0.0.129/unify/ceba/cert/newApply.shtml";
    /** Where downloads and the change, delay and replace applications go. */
    public static String CERT_SERVICE_URL = "http://certservice.example/CertService/createMobileUnlockServer/";

    /**
     * Only CertDownload sets these, after a "0" reply, in the order P7b, DoubleP7b,
     * DoubleEncryptedPrivateKey; if a later key is missing from the reply, the earlier fields
     * already hold new values while the rest keep their old ones, and all stay null until a
     * download gets that far.
     */
    private String P7b, DoubleP7b, DoubleEncryptedPrivateKey;

    @Override
    public void setP7b(String p7b) {
        this.P7b = p7b;
    }

    @Override
    public void setDoubleP7b(String doubleP7b) {
        this.DoubleP7b = doubleP7b;
    }

    @Override
    public void setDoubleEncryptedPrivateKey(String doubleEncryptedPrivateKey) {
        this.DoubleEncryptedPrivateKey = doubleEncryptedPrivateKey;
    }

    @Override
    public String getP7b() {
        return P7b;
    }

    @Override
    public String getDoubleP7b() {
        return DoubleP7b;
    }

    @Override
    public String getDoubleEncryptedPrivateKey() {
        return DoubleEncryptedPrivateKey;
    }

    /**
     * Posts a new-certificate application to NEW_APPLY_URL and, only on a "0" reply, chains into
     * CertDownload with the key label, device name and both P10 requests, which are not part of
     * the application body itself. Returns SUCCESS only when both steps succeed, NewCert_Failed
     * when either step fails, and SYSTEM_FAILURE on JSON or interrupt errors here.
     */
    public ResultCodes NewCert(String pass,String ThreeId,String ProjectId,String Dn,String Base64,String Ext,String Valid,String InvoiceType,String Invoice,String LinkMan,String LinkPhone,String Note,String KeyId,String devName,String P10,String DoubleP10){
        JSONObject param = new JSONObject();
        try {
            param.put("Pass",pass);
            param.put("ThreeId",ThreeId);
            param.put("ProjectId",ProjectId);//项目号
            param.put("Dn",Dn);//申请DN
            param.put("Base64",Base64);
            param.put("Ext",Ext);
            param.put("Valid",Valid);//证书有效期
            param.put("InvoiceType",InvoiceType);//发票类型
            param.put("Invoice",Invoice);//发票抬头
            param.put("LinkMan",LinkMan);//联系人
            param.put("LinkPhone",LinkPhone);//联系人电话
            param.put("Note",Note);//备注
            param.put("KeyId",KeyId);//密钥标签
            // Starting and then joining the thread makes the call synchronous: the result fields
            // are read only after run has finished, and join makes its writes visible to this
            // thread.
            RunThread rt = new RunThread(param.toString(),NEW_APPLY_URL);
            rt.start();
            rt.join();
            // Comparing from the literal side means a null runCode, left when the request or
            // parsing threw inside the thread, counts as a failed application instead of raising a
            // NullPointerException.
            if("0".equals(rt.getRunCode())){
                Log.d(TAG,"申请成功，开始下载......");
                ResultCodes rc = CertDownload(pass,KeyId,devName,P10,DoubleP10);
                if(rc.equals(ResultCodes.SUCCESS)){
                    Log.d(TAG,"新制成功！");
                    return ResultCodes.SUCCESS;
                }else{
                    Log.d(TAG,"新制失败！");
                    return ResultCodes.NewCert_Failed;
                }
            }else{
                Log.d(TAG,"申请出错，错误代码："+rt.getRunCode()+"，错误原因"+rt.getRunLog());
                return ResultCodes.NewCert_Failed;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d(TAG,"申请异常："+e.getMessage());
            return ResultCodes.SYSTEM_FAILURE;
        } catch (InterruptedException e) {
            e.printStackTrace();
            Log.d(TAG,"申请异常："+e.getMessage());
            return ResultCodes.SYSTEM_FAILURE;
        }
    }

    /**
     * Shared second step of every application: posts the password, key label, device name and both
     * P10 requests to CERT_SERVICE_URL and, on a "0" code, fills the certificate fields from the
     * reply. Each caller turns any non-SUCCESS result, SYSTEM_FAILURE included, into its own
     * failure code, so CertDownload_Failed never reaches their callers.
     */
    private ResultCodes CertDownload(String pass,String KeyId,String devName,String P10,String DoubleP10){
        JSONObject param = new JSONObject();
        try {
            param.put("Pass",pass);
            param.put("KeyId",KeyId);//密钥标签
            param.put("devName",devName);//设备名称
            param.put("P10",P10);//单证书请求
            param.put("DoubleP10",DoubleP10);//双证书请求
            RunThread rt = new RunThread(param.toString(),CERT_SERVICE_URL);
            rt.start();
            rt.join();
            if("0".equals(rt.getRunCode())){
                Log.d(TAG,"下载成功，开始解析......");
                // runLog holds the server's msg field, so on success msg must itself be JSON text
                // with P7b, DoubleP7b and DoubleEncryptedPrivateKey; a non-JSON msg or a missing
                // key throws JSONException and gives SYSTEM_FAILURE.
                JSONObject res = new JSONObject(rt.getRunLog());
                BCCert bcc = new BCCert();
                setP7b(bcc.getCertFromP7b(res.get("P7b").toString()));//单证书
                setDoubleP7b(bcc.getCertFromP7b(res.get("DoubleP7b").toString()));//双证书
                setDoubleEncryptedPrivateKey(res.get("DoubleEncryptedPrivateKey").toString());
                Log.d(TAG,"解析证书数据完成......");
                return ResultCodes.SUCCESS;
            }else{
                Log.d(TAG,"申请出错，错误代码："+rt.getRunCode()+"，错误原因"+rt.getRunLog());
                return ResultCodes.CertDownload_Failed;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d(TAG,"下载异常："+e.getMessage());
            return ResultCodes.SYSTEM_FAILURE;
        } catch (InterruptedException e) {
            e.printStackTrace();
            Log.d(TAG,"下载异常："+e.getMessage());
            return ResultCodes.SYSTEM_FAILURE;
        }
    }

    /**
     * Same two-step flow as NewCert but without a Valid field and posted to CERT_SERVICE_URL; a
     * failure at either step returns CertChange_Failed.
     */
    @Override
    public ResultCodes CertChange(String pass,String ThreeId,String projectId,String keyId,String Dn,String Ext,String Base64,
                                  String invoiceType,String invoice,String linkMan,String linkPhone,String note,
                                  String devName,String P10,String DoubleP10){
        JSONObject param = new JSONObject();
        try {
            param.put("Pass",pass);
            param.put("ThreeId",ThreeId);
            param.put("ProjectId",projectId);//项目号
            param.put("Dn",Dn);//申请DN
            param.put("Base64",Base64);
            param.put("Ext",Ext);
            param.put("InvoiceType",invoiceType);//发票类型
            param.put("Invoice",invoice);//发票抬头
            param.put("LinkMan",linkMan);//联系人
            param.put("LinkPhone",linkPhone);//联系人电话
            param.put("Note",note);//备注
            param.put("KeyId",keyId);//密钥标签
            RunThread rt = new RunThread(param.toString(),CERT_SERVICE_URL);
            rt.start();
            rt.join();
            if("0".equals(rt.getRunCode())){
                Log.d(TAG,"申请成功，开始下载......");
                ResultCodes rc = CertDownload(pass,keyId,devName,P10,DoubleP10);
                if(rc.equals(ResultCodes.SUCCESS)){
                    Log.d(TAG,"新制成功！");
                    return ResultCodes.SUCCESS;
                }else{
                    Log.d(TAG,"新制失败！");
                    return ResultCodes.CertChange_Failed;
                }
            }else{
                Log.d(TAG,"申请出错，错误代码："+rt.getRunCode()+"，错误原因"+rt.getRunLog());
                return ResultCodes.CertChange_Failed;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d(TAG,"申请异常："+e.getMessage());
            return ResultCodes.SYSTEM_FAILURE;
        } catch (InterruptedException e) {
            e.printStackTrace();
            Log.d(TAG,"申请异常："+e.getMessage());
            return ResultCodes.SYSTEM_FAILURE;
        }
    }

    /**
     * The body carries project, invoice, contact and key fields but no Dn, Base64, Ext or Valid;
     * on "0" it downloads as the others do, and otherwise returns CertDelay_Failed.
     */
    public ResultCodes CertDelay(String pass,String ThreeId,String keyId,String projectId,String InvoiceType,String Invoice,String LinkMan,String LinkPhone,String Note,String devName,String P10,String DoubleP10){
        JSONObject param = new JSONObject();
        try {
            param.put("Pass",pass);
            param.put("ThreeId",ThreeId);
            param.put("ProjectId",projectId);
            param.put("InvoiceType",InvoiceType);
            param.put("Invoice",Invoice);
            param.put("LinkMan",LinkMan);
            param.put("LinkPhone",LinkPhone);
            param.put("Note",Note);
            param.put("KeyId",keyId);
            RunThread rt = new RunThread(param.toString(),CERT_SERVICE_URL);
            rt.start();
            rt.join();
            if("0".equals(rt.getRunCode())){
                Log.d(TAG,"申请成功，请调用下载接口下载。");
                ResultCodes rc = CertDownload(pass,keyId,devName,P10,DoubleP10);
                if(rc.equals(ResultCodes.SUCCESS)){
                    Log.d(TAG,"新制成功！");
                    return ResultCodes.SUCCESS;
                }else{
                    Log.d(TAG,"新制失败！");
                    return ResultCodes.CertDelay_Failed;
                }
            }else{
                Log.d(TAG,"申请出错，错误代码："+rt.getRunCode()+"，错误原因"+rt.getRunLog());
                return ResultCodes.CertDelay_Failed;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d(TAG,"申请异常："+e.getMessage());
            return ResultCodes.SYSTEM_FAILURE;
        } catch (InterruptedException e) {
            e.printStackTrace();
            Log.d(TAG,"申请异常："+e.getMessage());
            return ResultCodes.SYSTEM_FAILURE;
        }
    }

    /**
     * The body includes Dn but no ProjectId, Base64, Ext or Valid; the download step and error
     * mapping match CertDelay, with CertReplace_Failed as the failure code.
     */
    public ResultCodes CertReplace(String pass,String ThreeId,String keyId,String Dn,String InvoiceType,String Invoice,String LinkMan,String LinkPhone,String Note,String devName,String P10,String DoubleP10){
        JSONObject param = new JSONObject();
        try {
            param.put("Pass",pass);
            param.put("ThreeId",ThreeId);
            param.put("Dn",Dn);
            param.put("InvoiceType",InvoiceType);
            param.put("Invoice",Invoice);
            param.put("LinkMan",LinkMan);
            param.put("LinkPhone",LinkPhone);
            param.put("Note",Note);
            param.put("KeyId",keyId);
            RunThread rt = new RunThread(param.toString(),CERT_SERVICE_URL);
            rt.start();
            rt.join();
            if("0".equals(rt.getRunCode())){
                Log.d(TAG,"申请成功，请调用下载接口下载。");
                ResultCodes rc = CertDownload(pass,keyId,devName,P10,DoubleP10);
                if(rc.equals(ResultCodes.SUCCESS)){
                    Log.d(TAG,"新制成功！");
                    return ResultCodes.SUCCESS;
                }else{
                    Log.d(TAG,"新制失败！");
                    return ResultCodes.CertReplace_Failed;
                }
            }else{
                Log.d(TAG,"申请出错，错误代码："+rt.getRunCode()+"，错误原因"+rt.getRunLog());
                return ResultCodes.CertReplace_Failed;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d(TAG,"申请异常："+e.getMessage());
            return ResultCodes.SYSTEM_FAILURE;
        } catch (InterruptedException e) {
            e.printStackTrace();
            Log.d(TAG,"申请异常："+e.getMessage());
            return ResultCodes.SYSTEM_FAILURE;
        }
    }


    /**
     * Opens an HttpURLConnection with 30-second connect and read timeouts, writes param as UTF-8
     * to the request body and returns the open connection, from which RunThread reads the
     * response.
     */
    private URLConnection makeRequest(String method,String url, String headString,String contentType,String param)throws IOException {
        HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
        urlConnection.setConnectTimeout(30000);
        urlConnection.setReadTimeout(30000);
        urlConnection.setDoInput(true);
        // Output is enabled for every method but GET; the only caller passes POST, and the body
        // write below depends on output being enabled.
        urlConnection.setDoOutput(!method.equals("GET"));
        urlConnection.setRequestMethod(method);
        urlConnection.setRequestProperty("Content-Type", contentType);
        urlConnection.getOutputStream().write(param.getBytes("utf-8"));
        urlConnection.getOutputStream().flush();
        urlConnection.getOutputStream().close();
        // getOutputStream has already connected, so connect is ignored here; the buffered request
        // goes out when the response code or stream is first read.
        urlConnection.connect();
        return urlConnection;
    }

    /**
     * Worker that performs one POST and parses the reply into plain fields, which the enclosing
     * methods read only after join has returned.
     */
    private class RunThread extends Thread {

        /**
         * runCode and runLog hold the code and msg of the last successful parse and stay null if
         * the request or the first parse throws; runResult keeps the raw accumulated body.
         */
        private String runLog,runCode,runResult,param,url;

        public RunThread(String param,String url) throws JSONException {
            this.param = param;
            this.url = url;
        }

        @Override
        public void run() {
            String dataStr = "";
            try {
                HttpURLConnection response = (HttpURLConnection) makeRequest("POST", this.url, null, "application/json; charset=UTF-8",this.param);
                // Status 400 and above reads the error stream, so a server error with a JSON body
                // still sets runCode and runLog; if there is no error body, the null stream makes
                // the reader throw, which the catch below absorbs.
                InputStream is = response.getResponseCode()<400?response.getInputStream():response.getErrorStream();
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader br = new BufferedReader(isr);
                String line = "";
                while ((line = br.readLine()) != null) {
                    // Each line is re-encoded as UTF-8 and decoded with the platform default
                    // charset, then every space becomes '+', so "ab cd" is appended as "ab+cd";
                    // line breaks are lost because readLine strips them.
                    dataStr += new String(line.getBytes("utf-8")).replaceAll(" ","+");
                    runResult = dataStr;
                    // The accumulated text is parsed again after every line, and the fields keep
                    // the code and msg of the last parse that succeeded; a parse failure leaves
                    // the loop through the catch below.
                    JSONObject res = new JSONObject(dataStr);
                    if(!"0".equals(res.getString("code"))){
                        Log.d(TAG,res.getString("msg"));
                        runLog = res.getString("msg");
                        runCode = res.getString("code");
                    }else{
                        Log.d(TAG,res.getString("msg"));
                        runLog = res.getString("msg");
                        runCode = res.getString("code");
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }

        public String getRunLog(){
            return runLog;
        }

        public String getRunCode(){
            return runCode;
        }

        public String getRunResult(){return runResult;}
    }

}
