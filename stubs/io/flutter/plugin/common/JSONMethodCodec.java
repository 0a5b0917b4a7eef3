/*
 * Stand-in for Flutter's embedding (io.flutter.plugin.common.JSONMethodCodec): Dart's maps and
 * lists reach the platform as JSONObject and JSONArray, as they do through JSON.
 */
package io.flutter.plugin.common;

import org.json.JSONObject;

public final class JSONMethodCodec {
    public static final JSONMethodCodec INSTANCE = new JSONMethodCodec();

    private JSONMethodCodec() {
    }

    public Object decode(Object dartValue) {
        // null becomes JSONObject.NULL here; Flutter's JSONMethodCodec passes null arguments
        // through as null.
        return JSONObject.wrap(dartValue);
    }
}
