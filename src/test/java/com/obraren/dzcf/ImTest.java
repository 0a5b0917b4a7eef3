/*
 * Runs the IM client in MainActivity against a CimServer on a local port. The host and port
 * statics are set before DartSide builds the activity; Dart then calls connect and bind, and the
 * test waits for the callbacks the app sends back on the im_client channel. push() sends a Message
 * and returns the first call the app makes after it, and has() checks single entries in that
 * call's map text.
 */
package com.obraren.dzcf;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.farsunset.cim.sdk.android.model.Message;

import java.util.Map;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import replacement.CimServer;

@RunWith(RobolectricTestRunner.class)
public class ImTest {
    private static final String IM = "com.evlelix.im/im_client";

    @Test
    public void connectBindReceiveMessagesAndClose() throws Exception {
        CimServer server = CimServer.start(0);
        MainActivity.CIM_HOST = "127.0.0.1";
        MainActivity.CIM_PORT = server.getPort();
        DartSide dart = new DartSide();
        dart.call(IM, "connect", null);
        // The callback comes later than the connect call, so waitFor polls the logged calls until
        // it appears.
        DartSide.waitFor(() -> dart.calls.contains(IM + " onConnectFinished {autoBind=false}"));
        dart.call(IM, "bind", Map.of("current_user_id", "u1"));
        DartSide.waitFor(() -> dart.calls.contains(IM + " onBindFinished {}"));

        // Action 901 gives chatType 0 and 902 gives chatType 1; the title's JSON supplies conId
        // and conTitle, and the content becomes body.
        String single = push(server, dart, "901");
        assertTrue(single.startsWith("com.evlelix.im/im_chat_manager onMessagesReceived "));
        for (String kv : new String[] {"chatType=0", "conId=c1", "conTitle=Team", "from=s1", "to=u1", "body={\"text\":\"hi\"}"}) {
            assertTrue(single, has(single, kv));
        }
        assertTrue(has(push(server, dart, "902"), "chatType=1"));
        String other = push(server, dart, "100");
        // For another action both keys are present but empty: has needs a comma or brace right
        // after the equals sign.
        assertTrue(other, has(other, "conId=") && has(other, "conTitle="));
        assertFalse(other.contains("chatType"));

        // Closing u1's session on the server side must reach Dart as onConnectionClosed.
        server.close("u1");
        DartSide.waitFor(() -> dart.calls.contains(IM + " onConnectionClosed {}"));
        server.stop();
    }

    @Test
    public void connectWhereNothingListensFails() throws Exception {
        CimServer server = CimServer.start(0);
        // Stopping right after starting leaves a known port where nothing listens.
        server.stop();
        MainActivity.CIM_HOST = "127.0.0.1";
        MainActivity.CIM_PORT = server.getPort();
        DartSide dart = new DartSide();
        dart.call(IM, "connect", null);
        DartSide.waitFor(() -> dart.calls.contains(IM + " onConnectFailed {}"));
    }

    private static String push(CimServer server, DartSide dart, String action) throws Exception {
        Message m = new Message();
        m.setAction(action);
        m.setTitle("{\"conId\":\"c1\",\"conTitle\":\"Team\"}");
        m.setContent("{\"text\":\"hi\"}");
        m.setSender("s1");
        m.setReceiver("u1");
        // The count is taken before the push, so the returned call is the first one the push
        // caused.
        int n = dart.calls.size();
        server.push("u1", m);
        DartSide.waitFor(() -> dart.calls.size() > n);
        return dart.calls.get(n);
    }

    /** Whether the call's map has the entry key=value. */
    private static boolean has(String call, String entry) {
        // The entry must follow a brace or space and be followed by a comma or brace, so conId=c1
        // matches in ", conId=c1," but not inside conId=c10.
        return Pattern.compile("[{ ]" + Pattern.quote(entry) + "[,}]").matcher(call).find();
    }
}
