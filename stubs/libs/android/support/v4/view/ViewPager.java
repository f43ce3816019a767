// Stand-in for the support library's ViewPager: shows its adapter's current page, without swiping.
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ViewPager extends FrameLayout {
    private PagerAdapter adapter;
    private int currentItem;

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(PagerAdapter adapter) {
        this.adapter = adapter;
        setCurrentItem(0);
    }

    public PagerAdapter getAdapter() {
        return adapter;
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * An out-of-range item is stored as given and shows no page; the library's ViewPager clamps
     * it.
     */
    public void setCurrentItem(int item) {
        currentItem = item;
        removeAllViews();
        if (adapter != null && item >= 0 && item < adapter.getCount()) adapter.instantiateItem(this, item);
    }
}
