// Stand-in for Google Maps v1's MapActivity: a plain Activity that asks its subclass isRouteDisplayed().
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
    protected abstract boolean isRouteDisplayed();
}
