/*
 * Points the app at local replacement servers before any activity exists, by overwriting the
 * static addresses in CertRequest and MainActivity. It then builds the named activity and feeds
 * each script line to the Flutter engine's DartExecutor. After every call it idles the main looper
 * for about 1.5 seconds, so replies from background work get to run, and then reports the screens
 * and toasts that appeared. toDart converts each line's JSON into the Map and List shape a method
 * channel delivers. toastsShown persists across reports so that each toast is printed once.
 */
package com.obraren.dzcf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.CalendarContract;
import android.widget.Toast;

import com.calrefen.com.SecureCoreApi.CertRequest;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import replacement.CalendarProvider;
import replacement.CertAuthorityServer;
import replacement.CimServer;

/**
 * The start: Robolectric hosts the app (DZCFApp, then the activity named by -Dactivity), and this
 * plays the Dart side. It reads calls from the file named by -Dcalls, one a line: "channel method
 * json-arguments", where {ca} stands for the replacement certificate authority's address and
 * {pass} for the pass it kept for the last application. It prints each reply, each event on the
 * common event channel, each call the app makes to Dart, and each screen it opens and toast it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private static final String EVENTS = "gdyl.flutter.eventchannel/common";
    /**
     * Number of toasts already printed; getShownToasts lists every toast since the start, so only
     * entries at or past this index are new.
     */
    private int toastsShown;

    @Test
    public void start() throws Exception {
        CertAuthorityServer ca = CertAuthorityServer.start(0);
        CimServer cim = CimServer.start(0);
        String caAddress = "http://127.0.0.1:" + ca.getPort();
        // Set before the activity is built, so that anything the app reads during setup already
        // uses the local servers.
        CertRequest.NEW_APPLY_URL = caAddress + "/unify/ceba/cert/newApply.shtml";
        CertRequest.CERT_SERVICE_URL = caAddress + "/CertService/createMobileUnlockServer/";
        MainActivity.CIM_HOST = "127.0.0.1";
        MainActivity.CIM_PORT = cim.getPort();
        // The user has granted what the app asks for.
        Application app = RuntimeEnvironment.getApplication();
        // Grants every permission the manifest requests, so the app's permission checks pass
        // without a dialog.
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        // the phone's calendar, which Robolectric lacks
        Robolectric.buildContentProvider(CalendarProvider.class).create(CalendarContract.AUTHORITY);

        // -Dactivity must name an Activity subclass, or asSubclass throws ClassCastException; the
        // cast on the next line further requires it to be a FlutterActivity.
        Class<? extends Activity> activityClass = Class.forName(System.getProperty("activity")).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume, so whatever the app does on
        // launch has already happened here.
        FlutterActivity activity = (FlutterActivity) Robolectric.buildActivity(activityClass).setup().get();
        System.out.println("started " + activityClass.getName());
        // Prints screens and toasts produced during launch, before the first scripted call.
        printScreensAndToasts(app);
        DartExecutor dart = activity.getFlutterEngine().getDartExecutor();
        dart.setPlatformCallListener((channel, call) ->
                System.out.println("  app -> dart: " + channel + " " + call.method + " " + JSONObject.wrap(call.arguments)));
        dart.listen(EVENTS, null, new EventChannel.EventSink() {
            public void success(Object event) { System.out.println("  event: " + event); }
            public void error(String code, String message, Object details) { System.out.println("  event error: " + message); }
            public void endOfStream() { }
        });

        // Lines that are blank or begin with # are skipped; every other line needs at least a
        // channel and a method, or parts[1] throws.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            // A limit of 3 keeps any spaces inside the JSON: "ch m {"a": 1}" splits into "ch", "m"
            // and "{"a": 1}".
            String[] parts = line.trim().split(" ", 3);
            // {pass} takes ca.lastPass() at the moment this line is read, so it holds the pass
            // from an application that an earlier line completed. A line without arguments sends
            // "null", which toDart turns into Java null.
            String arguments = parts.length > 2 ? parts[2].replace("{ca}", caAddress).replace("{pass}", ca.lastPass()) : "null";
            System.out.println("dart -> app: " + parts[0] + " " + parts[1] + " " + arguments);
            // nextValue reads the first JSON value only, so any text after it is ignored, and
            // toDart then reshapes it for the channel.
            dart.invokeMethod(parts[0], parts[1], toDart(new JSONTokener(arguments).nextValue()), new MethodChannel.Result() {
                public void success(Object result) { System.out.println("  reply: " + result); }
                public void error(String code, String message, Object details) { System.out.println("  reply error: " + message); }
                public void notImplemented() { System.out.println("  reply: not implemented"); }
            });
            // background work (HTTP, sockets) answers on the main looper
            for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; Thread.sleep(20)) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            printScreensAndToasts(app);
        }
        // Reached only when every line ran without throwing; an exception leaves both servers
        // running.
        cim.stop();
        ca.stop();
    }

    /** Each activity the app started since the last time (component or action, data, extras), then each new toast. */
    private void printScreensAndToasts(Application app) throws Exception {
        // getNextStartedActivity removes each intent it returns, so every screen is printed once
        // across calls.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            JSONObject extras = new JSONObject();
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                for (String key : bundle.keySet()) {
                    extras.put(key, JSONObject.wrap(bundle.get(key)));
                }
            }
            // An explicit intent prints its target class; an implicit one prints its action,
            // followed by the data URI if there is one.
            System.out.println("  app opens: " + (intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction())
                    + (intent.getData() != null ? " " + intent.getData() : "") + " " + extras);
        }
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (; toastsShown < toasts.size(); toastsShown++) {
            // Reads the toast's text from the field named "text" on its shadow, taken by
            // reflection.
            System.out.println("  toast: " + ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsShown)), "text"));
        }
    }

    /** JSON as Dart sends it: objects become Maps and arrays Lists. */
    private static Object toDart(Object json) throws Exception {
        // Recurses through the value: {"a":[1,null]} becomes a Map whose "a" maps to a List
        // holding 1 and null.
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toDart(((JSONObject) json).get(key)));
            }
            return map;
        } else if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(toDart(((JSONArray) json).get(i)));
            }
            return list;
        }
        // JSONObject.NULL, whether at the top or nested, becomes Java null; strings, numbers and
        // booleans pass through as parsed.
        return json == JSONObject.NULL ? null : json;
    }
}
