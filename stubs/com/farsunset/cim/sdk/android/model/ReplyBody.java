/*
 * Stand-in for the CIM push client SDK's ReplyBody: the server's answer to a request, by key
 * (e.g. "client_bind") and code ("200" when done).
 */
package com.farsunset.cim.sdk.android.model;

public class ReplyBody {
    private final String key;
    private final String code;

    public ReplyBody(String key, String code) {
        this.key = key;
        this.code = code;
    }

    public String getKey() {
        return key;
    }

    public String getCode() {
        return code;
    }
}
