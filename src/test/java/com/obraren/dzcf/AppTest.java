/*
 * Checks the app's top-level wiring under Robolectric: the MainActivity of the other package must
 * come up with a Flutter engine, and calls sent through DartSide on the sign, android, common and
 * face channels must open the expected screens or answer notImplemented. Each test builds its own
 * DartSide, so no activity or channel state carries from one test to the next.
 */
package com.obraren.dzcf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void kotlinActivityStartsWithItsEngine() {
        com.evlelix.flutter_gdyl.MainActivity activity =
                Robolectric.buildActivity(com.evlelix.flutter_gdyl.MainActivity.class).setup().get();
        // A non-null executor shows that setup() went far enough for the activity to own an
        // engine.
        assertNotNull(activity.getFlutterEngine().getDartExecutor());
    }

    @Test
    public void signChannelOpensTestActivity() {
        DartSide dart = new DartSide();
        // A reply of 0 means the handler answered success before invokeMethod returned; the
        // started screen is then taken from the shadow's queue of started intents.
        assertEquals(0, dart.call("gdyl.flutter.methodchannel/sign", "startActivity", null));
        assertEquals(TestActivity.class.getName(),
                shadowOf(dart.activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void androidChannelViewsTheUrl() {
        DartSide dart = new DartSide();
        // The URL travels as the call's arguments and must come back unchanged as the view
        // intent's data.
        assertEquals(0, dart.call("gdyl.flutter.methodchannel/android", "android", "https://example.org/a"));
        Intent intent = shadowOf(dart.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://example.org/a"), intent.getData());
    }

    @Test
    public void unknownMethodIsNotImplemented() {
        DartSide dart = new DartSide();
        // Both channels answer notImplemented for a method they do not know, rather than replying
        // success or error.
        assertEquals("notImplemented", dart.call("com.evlelix.methodchannel/common", "nothing", null));
        assertEquals("notImplemented", dart.call("gdyl.flutter.methodchannel/face", "nothing", null));
    }
}
