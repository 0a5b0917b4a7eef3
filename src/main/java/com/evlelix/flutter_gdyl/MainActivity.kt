/*
 * Android activity hosting the Flutter UI; engine setup only delegates to FlutterActivity's
 * default configuration.
 */
package com.evlelix.flutter_gdyl

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
    }

}
