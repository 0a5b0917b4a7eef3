package com.obraren.dzcf;

import android.app.Activity;

/**
 * The screen the sign channel's "startActivity" opens.
 */
public class TestActivity extends Activity {
}
