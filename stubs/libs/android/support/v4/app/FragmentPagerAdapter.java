// Stand-in for the support library's FragmentPagerAdapter: it shows the view of the page's fragment (getItem) in the pager.
package android.support.v4.app;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

public abstract class FragmentPagerAdapter extends PagerAdapter {
    private final FragmentManager fragmentManager;

    public FragmentPagerAdapter(FragmentManager fm) {
        fragmentManager = fm;
    }

    public abstract Fragment getItem(int position);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // getItem runs each time; the real adapter reuses fragments.
        Fragment fragment = getItem(position);
        View view = fragmentManager.createView(fragment, View.NO_ID, container);
        if (view != null) {
            if (view.getParent() instanceof ViewGroup old) old.removeView(view);
            container.addView(view);
        }
        return fragment;
    }
}
