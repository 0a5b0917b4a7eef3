/*
 * Stand-in for the CIM push client SDK's CIMListenerManager: keeps the listeners of the
 * replacement client and gives each event to them on the main thread, in getEventDispatchOrder()
 * order.
 */
package com.farsunset.cim.sdk.android;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

public class CIMListenerManager {
    private static final List<CIMEventListener> LISTENERS = new ArrayList<>();

    public static void registerMessageListener(CIMEventListener listener) {
        if (!LISTENERS.contains(listener)) {
            LISTENERS.add(listener);
            LISTENERS.sort(Comparator.comparingInt(CIMEventListener::getEventDispatchOrder));
        }
    }

    public static void removeMessageListener(CIMEventListener listener) {
        LISTENERS.remove(listener);
    }

    static void dispatch(Consumer<CIMEventListener> event) {
        new Handler(Looper.getMainLooper()).post(() -> new ArrayList<>(LISTENERS).forEach(event));
    }
}
