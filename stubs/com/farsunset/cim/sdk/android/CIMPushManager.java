/*
 * Stand-in for the CIM push client SDK's CIMPushManager: the push-message server is not the
 * vendor's; this small replacement talks to replacement.CimServer over TCP, one JSON object a
 * line. Connecting and reading run on a background thread, writes on another; events reach the
 * listeners through CIMListenerManager.
 */
package com.farsunset.cim.sdk.android;

import android.content.Context;
import android.util.Log;

import com.farsunset.cim.sdk.android.model.Message;
import com.farsunset.cim.sdk.android.model.ReplyBody;
import com.farsunset.cim.sdk.android.model.SentBody;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class CIMPushManager {
    private static final ExecutorService WRITER = Executors.newSingleThreadExecutor();
    private static volatile Socket socket;
    /** The account bound last; bound again on each new connection. */
    private static volatile String account;
    private static boolean logger = true;

    /**
     * Each call opens its own socket on a new thread, with a 10-second connect timeout; it ends in
     * onConnectFailed, or in onConnectionClosed unless stop() closed it.
     */
    public static void connect(Context context, String host, int port) {
        new Thread(() -> {
            Socket s = new Socket();
            try {
                s.connect(new InetSocketAddress(host, port), 10000);
            } catch (IOException e) {
                log("connect failed: " + e);
                CIMListenerManager.dispatch(CIMEventListener::onConnectFailed);
                return;
            }
            socket = s;
            String bound = account;
            CIMListenerManager.dispatch(l -> l.onConnectFinished(bound != null));
            if (bound != null) {
                bindAccount(context, bound);
            }
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                for (String line; (line = in.readLine()) != null; ) {
                    JSONObject o = new JSONObject(line);
                    // A line that is not JSON or lacks type ends the reading and the connection;
                    // "reply" lines become a ReplyBody, and any other line becomes a Message whose
                    // absent fields stay null or 0.
                    if (o.getString("type").equals("reply")) {
                        ReplyBody reply = new ReplyBody(o.getString("key"), o.getString("code"));
                        CIMListenerManager.dispatch(l -> l.onReplyReceived(reply));
                    } else {
                        Message m = new Message();
                        m.setId(o.optLong("id"));
                        m.setAction(o.optString("action", null));
                        m.setTitle(o.optString("title", null));
                        m.setContent(o.optString("content", null));
                        m.setExtra(o.optString("extra", null));
                        m.setSender(o.optString("sender", null));
                        m.setReceiver(o.optString("receiver", null));
                        m.setFormat(o.optString("format", null));
                        m.setTimestamp(o.optLong("timestamp"));
                        CIMListenerManager.dispatch(l -> l.onMessageReceived(m));
                    }
                }
            } catch (Exception e) {
                log("read: " + e);
            }
            // Still open when the server closed it or the line broke; stop() closes it without an event.
            if (!s.isClosed()) {
                close(s);
                CIMListenerManager.dispatch(CIMEventListener::onConnectionClosed);
            }
        }).start();
    }

    public static void bindAccount(Context context, String account) {
        // The account is kept before the write, so a bind made before connect only logs a failed
        // send, yet it is sent once connect succeeds.
        CIMPushManager.account = account;
        SentBody body = new SentBody("client_bind");
        body.put("account", account);
        WRITER.execute(() -> {
            try {
                JSONObject o = new JSONObject(body.getData()).put("key", body.getKey());
                socket.getOutputStream().write((o + "\n").getBytes(StandardCharsets.UTF_8));
                CIMListenerManager.dispatch(l -> l.onSendFinished(body));
            } catch (Exception e) {
                log("send failed: " + e);
            }
        });
    }

    public static void stop(Context context) {
        if (socket != null) {
            close(socket);
            socket = null;
        }
    }

    private static void close(Socket s) {
        try {
            s.close();
        } catch (IOException e) {
            log("close: " + e);
        }
    }

    public static void setLoggerEnable(Context context, boolean enable) {
        logger = enable;
    }

    private static void log(String text) {
        if (logger) {
            Log.d("CIMPushManager", text);
        }
    }
}
