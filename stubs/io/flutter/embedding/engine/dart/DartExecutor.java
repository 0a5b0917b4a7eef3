/*
 * Stand-in for Flutter's embedding (io.flutter.embedding.engine.dart.DartExecutor): keeps the
 * channels by name and plays the Dart side for the start and the tests. Dart calls a platform
 * method by channel name and gets its reply, listens on an event channel, and receives each call
 * that the platform makes with invokeMethod.
 */
package io.flutter.embedding.engine.dart;

import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.JSONMethodCodec;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DartExecutor implements BinaryMessenger {
    /** The Dart side's handler of calls that the platform makes. */
    public interface PlatformCallListener {
        void onPlatformCall(String channel, MethodCall call);
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final Map<String, JSONMethodCodec> codecs = new HashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();
    private PlatformCallListener platformCallListener;

    @Override
    public void setMethodCallHandler(String channel, JSONMethodCodec codec, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
        codecs.put(channel, codec);
    }

    @Override
    public void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        streamHandlers.put(channel, handler);
    }

    @Override
    public void send(String channel, MethodCall call) {
        if (platformCallListener != null) {
            platformCallListener.onPlatformCall(channel, call);
        }
    }

    public void setPlatformCallListener(PlatformCallListener listener) {
        platformCallListener = listener;
    }

    /**
     * Calls a platform method as Dart does. The arguments are Dart values (Map, List, String,
     * numbers); on a JSONMethodCodec channel they reach the handler as JSONObject or JSONArray. A
     * channel with no handler answers not implemented; a handler that throws answers an error.
     */
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result reply) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
            return;
        }
        JSONMethodCodec codec = codecs.get(channel);
        try {
            // The handler runs at once on the caller's thread, not on the platform thread as in
            // Flutter.
            handler.onMethodCall(new MethodCall(method, codec == null ? arguments : codec.decode(arguments)), reply);
        } catch (RuntimeException e) {
            // The message is e.toString() and the details null here; Flutter's MethodChannel
            // reports e.getMessage().
            reply.error("error", e.toString(), null);
        }
    }

    /** Listens on an event channel: each event reaches the sink. */
    public void listen(String channel, Object arguments, EventChannel.EventSink events) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler != null) {
            // onCancel is never called here, as nothing stops listening; Flutter calls it when
            // Dart cancels its stream.
            handler.onListen(arguments, events);
        }
    }
}
