// Stand-in for the obfuscated support FragmentPagerAdapter: a(int) is getItem; it shows the page's fragment view in the pager.
package android.support.v4.app;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

public abstract class p extends PagerAdapter {
    private final FragmentManager fragmentManager;

    public p(FragmentManager fm) {
        fragmentManager = fm;
    }

    public abstract Fragment a(int position);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = a(position);
        View view = fragmentManager.createView(fragment, View.NO_ID, container);
        if (view != null) {
            if (view.getParent() instanceof ViewGroup old) old.removeView(view);
            container.addView(view);
        }
        return fragment;
    }
}
