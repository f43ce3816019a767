// Stand-in for the support library's Fragment: a piece of an activity with the least of a lifecycle (onCreate, onCreateView).
package android.support.v4.app;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {
    FragmentActivity activity;
    View view;
    int id;

    public Fragment() {
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public final FragmentActivity getActivity() {
        return activity;
    }

    public Context getContext() {
        return activity;
    }

    public View getView() {
        return view;
    }

    public final int getId() {
        return id;
    }
}
