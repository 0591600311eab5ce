/*
 * A small stand-in for the Android support library's ViewPager: a frame that holds the pages'
 * fragment views and shows the selected one. Pages are selected with setCurrentItem (there is no
 * swiping); the pages within the offscreen limit of the selected one are loaded.
 */
package android.support.v4.view;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v13.app.FragmentPagerAdapter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class ViewPager extends FrameLayout {

    public interface OnPageChangeListener {
        /**
         * The support library's listener also has onPageScrolled and onPageScrollStateChanged;
         * this one has only onPageSelected.
         */
        void onPageSelected(int position);
    }

    private FragmentPagerAdapter adapter;
    private Fragment[] pages;
    private int currentItem = 0;
    private int offscreenPageLimit = 1;
    private OnPageChangeListener listener;

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(FragmentPagerAdapter adapter) {
        this.adapter = adapter;
        this.pages = new Fragment[adapter.getCount()];
        this.currentItem = Math.max(0, Math.min(currentItem, pages.length - 1));
        populate();
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        this.listener = listener;
    }

    public void setOffscreenPageLimit(int limit) {
        this.offscreenPageLimit = Math.max(1, limit);
        populate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int item) {
        if (adapter == null || pages.length == 0) {
            return;
        }
        item = Math.max(0, Math.min(item, pages.length - 1));
        boolean changed = item != currentItem;
        currentItem = item;
        populate();
        if (changed && listener != null) {
            listener.onPageSelected(item);
        }
    }

    /**
     * The selected page is kept in the view's saved state, so a pager re-created when its screen
     * comes back from the back stack shows the page it showed.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putParcelable("superState", super.onSaveInstanceState());
        state.putInt("currentItem", currentItem);
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        Bundle bundle = (Bundle) state;
        super.onRestoreInstanceState(bundle.getParcelable("superState"));
        // With no adapter set yet, setCurrentItem returns at once and the saved page is lost; the
        // support library's pager keeps it until an adapter is set.
        setCurrentItem(bundle.getInt("currentItem"));
    }

    private void populate() {
        if (adapter == null) {
            return;
        }
        int last = Math.min(pages.length - 1, currentItem + offscreenPageLimit);
        for (int i = Math.max(0, currentItem - offscreenPageLimit); i <= last; i++) {
            if (pages[i] == null) {
                pages[i] = adapter.instantiateItem(this, i);
            }
        }
        showCurrent();
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        showCurrent();
    }

    private void showCurrent() {
        if (pages == null) {
            return;
        }
        for (int i = 0; i < pages.length; i++) {
            View view = pages[i] == null ? null : pages[i].getView();
            if (view != null) {
                view.setVisibility(i == currentItem ? View.VISIBLE : View.GONE);
            }
        }
    }
}
