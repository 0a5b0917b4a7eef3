/*
 * Replacement for the push-message server that the CIM client (CIMPushManager) reaches: accepts
 * clients on a loopback port, one JSON object a line; answers a bind with code "200" ("500" for an
 * empty account), keeps each bound account's connection, pushes messages to it and can close it.
 */
package replacement;

import com.farsunset.cim.sdk.android.model.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CimServer {
    private final ServerSocket server;
    private final Map<String, Socket> accounts = new ConcurrentHashMap<>();

    private CimServer(ServerSocket server) {
        this.server = server;
    }

    /** Starts on the given port of 127.0.0.1 (0: any free port). */
    public static CimServer start(int port) throws IOException {
        CimServer s = new CimServer(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()));
        new Thread(s::accept).start();
        return s;
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public boolean isBound(String account) {
        return accounts.containsKey(account);
    }

    public void push(String account, Message m) throws IOException, JSONException {
        write(accounts.get(account), new JSONObject().put("type", "message").put("id", m.getId())
                .put("action", m.getAction()).put("title", m.getTitle()).put("content", m.getContent())
                .put("extra", m.getExtra()).put("sender", m.getSender()).put("receiver", m.getReceiver())
                .put("format", m.getFormat()).put("timestamp", m.getTimestamp()));
    }

    /** Closes the bound account's connection from the server's side. */
    public void close(String account) throws IOException {
        accounts.remove(account).close();
    }

    public void stop() throws IOException {
        server.close();
        for (Socket c : accounts.values()) {
            c.close();
        }
    }

    private void accept() {
        try {
            while (true) {
                Socket c = server.accept();
                new Thread(() -> serve(c)).start();
            }
        } catch (IOException e) {
            // stopped
        }
    }

    /** The client's only request is the bind: {"key":"client_bind","account":...}. */
    private void serve(Socket c) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; ) {
                JSONObject o = new JSONObject(line);
                String account = o.getString("account");
                if (!account.isEmpty()) {
                    accounts.put(account, c);
                }
                write(c, new JSONObject().put("type", "reply").put("key", o.getString("key"))
                        .put("code", account.isEmpty() ? "500" : "200"));
            }
            c.close();
        } catch (Exception e) {
            // the connection ended
        }
        accounts.values().remove(c);
    }

    private static void write(Socket c, JSONObject o) throws IOException {
        synchronized (c) {
            c.getOutputStream().write((o + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }
}
