// Stand-in for the support library's FragmentManager: makes its activity's fragments' views and finds them by id.
package android.support.v4.app;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

public class FragmentManager {
    private final FragmentActivity host;
    private final Map<Integer, Fragment> byId = new HashMap<>();

    FragmentManager(FragmentActivity host) {
        this.host = host;
    }

    public Fragment findFragmentById(int id) {
        return byId.get(id);
    }

    // Attaches the fragment to the activity, records it under its id (when it has one) and makes its view once.
    View createView(Fragment fragment, int id, ViewGroup container) {
        if (id != View.NO_ID) byId.put(id, fragment);
        if (fragment.activity == null) {
            fragment.activity = host;
            fragment.id = id;
            // Skips onAttach, onStart and onResume, which the real manager calls.
            fragment.onCreate(null);
            fragment.view = fragment.onCreateView(LayoutInflater.from(host), container, null);
        }
        return fragment.view;
    }
}
