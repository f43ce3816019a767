// Stand-in for the obfuscated support ActivityCompat: a(Activity, String[], int) is requestPermissions.
package android.support.v4.app;

import android.app.Activity;

public class a {
    public static void a(Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
