/*
 * Runs AsyncHttpPost against local servers to show what text its listener gets when a request does
 * not succeed: the error body, the connection exception's text, or an empty string for an error
 * status with no body.
 */
package com.obraren.dzcf;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import replacement.CertAuthorityServer;

@RunWith(RobolectricTestRunner.class)
public class AsyncHttpPostTest {

    /**
     * Posts the body and blocks until the listener fires, pumping the main looper meanwhile; a
     * listener that received null would leave result[0] null and end in the ten-second timeout.
     */
    private static String post(String url, String body) {
        String[] result = {null};
        AsyncHttpPost post = new AsyncHttpPost(body);
        post.setListener(r -> result[0] = r);
        post.execute(url, "application/json; charset=UTF-8");
        DartSide.waitFor(() -> result[0] != null);
        return result[0];
    }

    @Test
    public void errorStatusBodyAndRefusedConnectionReachTheListener() throws Exception {
        CertAuthorityServer ca = CertAuthorityServer.start(0);
        // The CA answers a body that is not JSON with status 400.
        assertEquals("{\"code\":\"-1\",\"msg\":\"bad_request\"}", post(ca.url("/apply"), "not json"));
        ca.stop();
        // After stop nothing listens on that port, so the request fails and the listener gets the
        // exception's toString.
        assertEquals("java.net.ConnectException: Connection refused", post(ca.url("/apply"), "{}"));
        // An error status with no body reads as "".
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // A length of -1 sends the 500 status with no body at all.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        assertEquals("", post("http://127.0.0.1:" + server.getAddress().getPort() + "/", "{}"));
        server.stop(0);
    }
}
