/*
 * Stand-in for the CIM push client SDK's CIMEventListener: the events of the replacement client
 * (CIMPushManager), given on the main thread.
 */
package com.farsunset.cim.sdk.android;

import android.net.NetworkInfo;

import com.farsunset.cim.sdk.android.model.Message;
import com.farsunset.cim.sdk.android.model.ReplyBody;
import com.farsunset.cim.sdk.android.model.SentBody;

public interface CIMEventListener {
    void onMessageReceived(Message message);

    void onReplyReceived(ReplyBody replyBody);

    void onSendFinished(SentBody sentBody);

    void onConnectFinished(boolean autoBind);

    void onConnectionClosed();

    void onConnectFailed();

    /** Listeners with a lower order get each event first. */
    int getEventDispatchOrder();

    void onNetworkChanged(NetworkInfo networkInfo);
}
