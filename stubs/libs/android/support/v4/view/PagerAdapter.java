// Stand-in for the support library's PagerAdapter, with the obfuscated names the code overrides: b() is getCount, c(int) is getPageTitle.
package android.support.v4.view;

import android.view.ViewGroup;

public abstract class PagerAdapter {
    public abstract int b();

    public CharSequence c(int position) {
        return null;
    }

    public abstract Object instantiateItem(ViewGroup container, int position);
}
