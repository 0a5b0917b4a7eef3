/*
 * Stand-in for the CIM push client SDK's SentBody: a request the client sent, by key with its
 * values.
 */
package com.farsunset.cim.sdk.android.model;

import java.util.HashMap;
import java.util.Map;

public class SentBody {
    private final String key;
    private final Map<String, String> data = new HashMap<>();

    public SentBody(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public Map<String, String> getData() {
        return data;
    }

    public void put(String name, String value) {
        data.put(name, value);
    }
}
