/*
 * Sends one POST request off the main thread and hands the response text to an optional listener.
 * The body is fixed in the constructor, and execute() takes the URL and the Content-Type value as
 * its two parameters. doInBackground opens the connection through makeRequest, which writes the
 * body, then reads the success or error stream into one string. onPostExecute passes that string,
 * or the text of an IOException, to the listener on the main thread. buildPostParameters is a
 * static helper that turns a string, JSON value or map into a body string for the constructor.
 */
package com.obraren.dzcf;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

//异步发送
public class AsyncHttpPost extends AsyncTask<String, String, String> {

    //结果回调，可为空
    private Listener mListener;

    private String mData = null;//发送的数据

    /**
     * Callback for the finished request: result is the response body, an empty string, or an
     * exception's toString().
     */
    interface Listener {
        public void onResult(String result);
    }

    /**
     * Can be set any time before the task finishes; with no listener the result is dropped.
     */
    public void setListener(Listener listener) {
        mListener = listener;
    }


    /**
     * data must be non-null, since makeRequest calls getBytes on it; it is sent as UTF-8.
     */
    public AsyncHttpPost(String data) {
        mData = data;
    }

    @Override
    protected String doInBackground(String... params) {
        HttpURLConnection urlConnection = null;
        try {
            // params must hold at least two values, URL then Content-Type, or indexing throws.
            String sUrl=params[0];//请求接口
            String headType=params[1];//参数 Content-Type值
            urlConnection = (HttpURLConnection)makeRequest("POST",sUrl,null,headType,mData);
            int responseCode=urlConnection.getResponseCode();
            InputStream in;
            // Codes below 400, such as 200 or 302, are read from the input stream; 400 and above,
            // such as 404 or 500, from the error stream, so the server's error body is still
            // returned.
            if (responseCode < HttpURLConnection.HTTP_BAD_REQUEST) {
                in = urlConnection.getInputStream();
            } else {
                in = urlConnection.getErrorStream();
            }
            // An error reply with no body has no error stream, and reads as "".
            if (in == null) {
                return "";
            }
            InputStreamReader read = new InputStreamReader(in);
            BufferedReader bufferedReader = new BufferedReader(read);
            String line = "";
            String result = "";
            // Lines are joined with no separator, so line breaks in the response are lost.
            while ((line = bufferedReader.readLine()) != null) {
                result += new String(line.getBytes("utf-8")).replaceAll(" ","+");//空格还原为 +
            }
            return result;
        } catch (IOException e) {
            e.printStackTrace();
            // A failure such as a timeout comes back as the exception's text on the same path as a
            // normal body, so the listener cannot tell the two apart by type.
            return e.toString();
        } finally {
            // Runs on every return path, including the empty-body and exception returns.
            if (urlConnection != null)
                urlConnection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // AsyncTask calls this on the main thread, so the listener may touch views.
        if (mListener != null) mListener.onResult(result);
    }

    /**
     * String, JSONObject and JSONArray go out as toString(); a Map becomes a URL-encoded query
     * such as "a=1&b=2", in the map's iteration order. Any other type gives null.
     */
    public static String buildPostParameters(Object content) {
        // A null content matches no branch and also gives null.
        String output = null;
        if ((content instanceof String) || (content instanceof JSONObject) || (content instanceof JSONArray)) {
            output = content.toString();
        } else if (content instanceof Map) {
            Uri.Builder builder = new Uri.Builder();
            Map<String, String> map = (Map<String, String>) content;
            if (map != null) {
                Iterator entries = map.entrySet().iterator();
                while (entries.hasNext()) {
                    Map.Entry entry = (Map.Entry) entries.next();
                    // Uri.Builder percent-encodes each key and value; for example a key name with
                    // value "a b" becomes name=a%20b.
                    builder.appendQueryParameter(entry.getKey().toString(), entry.getValue().toString());
                    // Each entry is removed once appended, so the caller's map is empty
                    // afterwards.
                    entries.remove();
                }
                output = builder.build().getEncodedQuery();
            }
        }

        return output;
    }



    private URLConnection makeRequest(String method, String apiUrl, String header,String contentType,String body)
            throws IOException {
            URL url = new URL(apiUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            //启动请求超时和连接超时
            conn.setConnectTimeout(30* 1000);
            // Both timeouts are 30 * 1000 ms, that is 30 seconds; expiry throws an IOException
            // that doInBackground turns into its result.
            conn.setReadTimeout(30 * 1000);
            conn.setDoInput(true);
            conn.setDoOutput(!method.equals("GET"));
            //请求方法
            conn.setRequestMethod(method);
            conn.setRequestProperty("Content-Type", contentType);
            //写入请求参数
            conn.getOutputStream().write(body.getBytes("utf-8"));
            // The body is written before connect(); getOutputStream has already opened the
            // connection, so the later connect() has no further effect.
            conn.getOutputStream().flush();
            conn.getOutputStream().close();
            conn.connect();
            return conn;

    }
}
