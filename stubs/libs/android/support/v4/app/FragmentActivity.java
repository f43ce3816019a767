// Stand-in for the support library's FragmentActivity: creates the fragments its layouts declare and keeps them in one FragmentManager.
package android.support.v4.app;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.View;
import android.view.ViewGroup;

public class FragmentActivity extends Activity {
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    private FragmentManager fragmentManager;

    public FragmentManager getSupportFragmentManager() {
        if (fragmentManager == null) fragmentManager = new FragmentManager(this);
        return fragmentManager;
    }

    // As on Android, a layout's <fragment android:name="..." android:id="..."/> becomes that fragment's view.
    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        if (!"fragment".equals(name)) return super.onCreateView(parent, name, context, attrs);
        String className = attrs.getAttributeValue(ANDROID_NS, "name");
        if (className == null) className = attrs.getAttributeValue(null, "class");
        // A fragment with no id is accepted in this stub. The support library instead throws
        // unless the fragment has an id, a tag or a parent with an id.
        int id = attrs.getAttributeResourceValue(ANDROID_NS, "id", View.NO_ID);
        Fragment fragment;
        try {
            fragment = (Fragment) Class.forName(className, true, getClassLoader()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new InflateException("Cannot create fragment " + className + ": " + e);
        }
        View view = getSupportFragmentManager().createView(fragment, id, parent instanceof ViewGroup g ? g : null);
        if (view == null) throw new IllegalStateException("Fragment " + className + " did not create a view.");
        if (id != View.NO_ID) view.setId(id);
        return view;
    }
}
