/*
 * Stand-in for Flutter's embedding (io.flutter.plugin.common.BinaryMessenger): what the channels
 * register with and send through.
 */
package io.flutter.plugin.common;

/**
 * Flutter's version passes encoded ByteBuffers, not objects.
 */
public interface BinaryMessenger {
    void setMethodCallHandler(String channel, JSONMethodCodec codec, MethodChannel.MethodCallHandler handler);

    void setStreamHandler(String channel, EventChannel.StreamHandler handler);

    /** A call from the platform to the Dart side. */
    void send(String channel, MethodCall call);
}
