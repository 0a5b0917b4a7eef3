/*
 * Acts as the Dart end of the app's channels in tests. Creating one builds and sets up
 * MainActivity, then hooks the engine's DartExecutor so calls the app makes toward Dart are logged
 * as strings and events on the common event channel are collected in order. Tests then call
 * channels with call() and, for effects that arrive later, poll with waitFor(), which also pumps
 * the main looper.
 */
package com.obraren.dzcf;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Plays Dart for the tests: starts MainActivity, calls its channels, keeps events and calls. */
public class DartSide {
    /**
     * Built in a field initializer, so every DartSide owns a new activity and engine; any static
     * settings MainActivity reads have to be in place before construction.
     */
    public final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    public final MainActivity activity = controller.get();
    /** Events on gdyl.flutter.eventchannel/common. */
    public final List<Object> events = new ArrayList<>();
    /** Calls the app made to Dart, as "channel method arguments". */
    public final List<String> calls = new ArrayList<>();
    private final DartExecutor dart = activity.getFlutterEngine().getDartExecutor();

    public DartSide() {
        // Each entry uses the arguments' toString, so a map shows as {key=value, ...}; ImTest
        // matches that text.
        dart.setPlatformCallListener((channel, call) -> calls.add(channel + " " + call.method + " " + call.arguments));
        dart.listen("gdyl.flutter.eventchannel/common", null, new EventChannel.EventSink() {
            public void success(Object event) { events.add(event); }
            // Errors go into the same list as text, error plus the code, so they keep their place
            // among the other events.
            public void error(String code, String message, Object details) { events.add("error " + code); }
            public void endOfStream() { }
        });
    }

    /** The reply: the value, "error: <message>", "notImplemented", or "no reply". */
    public Object call(String channel, String method, Object arguments) {
        // The reply is read as soon as invokeMethod returns; a handler that answers later leaves
        // "no reply".
        Object[] reply = {"no reply"};
        dart.invokeMethod(channel, method, arguments, new MethodChannel.Result() {
            public void success(Object result) { reply[0] = result; }
            public void error(String code, String message, Object details) { reply[0] = "error: " + message; }
            public void notImplemented() { reply[0] = "notImplemented"; }
        });
        return reply[0];
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // The condition is checked before each pump, so one that already holds returns at once
            // without idling.
            Assert.assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The pause gives background threads time to run between pumps of the main looper.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
