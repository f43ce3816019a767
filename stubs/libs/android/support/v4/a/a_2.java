// Stand-in for the obfuscated support ContextCompat (android.support.v4.content.ContextCompat): a(Context, String) is checkSelfPermission.
package android.support.v4.a;

import android.content.Context;
import android.support.v4.content.ContextCompat;

public class a_2 {
    public static int a(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
