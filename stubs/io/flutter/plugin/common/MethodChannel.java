/*
 * Stand-in for Flutter's embedding (io.flutter.plugin.common.MethodChannel). Without a codec it
 * is the standard codec: Dart's maps and lists arrive as Map and List.
 */
package io.flutter.plugin.common;

public class MethodChannel {
    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    private final BinaryMessenger messenger;
    private final String name;
    private final JSONMethodCodec codec;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this(messenger, name, null);
    }

    public MethodChannel(BinaryMessenger messenger, String name, JSONMethodCodec codec) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMethodCallHandler(name, codec, handler);
    }

    public void invokeMethod(String method, Object arguments) {
        // The arguments reach the listener as these same objects, not encoded by the channel's
        // codec as in Flutter.
        messenger.send(name, new MethodCall(method, arguments));
    }
}
