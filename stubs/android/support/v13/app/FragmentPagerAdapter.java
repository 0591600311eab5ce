/*
 * A small stand-in for the Android support library's FragmentPagerAdapter for the platform's
 * fragments (android.app.Fragment and FragmentManager): each page is a fragment added to the
 * pager under a tag made of the pager's id and the page's position, so a re-created fragment is
 * found again.
 */
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.view.ViewGroup;

public abstract class FragmentPagerAdapter {
    private final FragmentManager fragmentManager;

    public FragmentPagerAdapter(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    /**
     * A new fragment for the page.
     */
    public abstract Fragment getItem(int position);

    public abstract int getCount();

    /**
     * The page's fragment in the given pager, added to it the first time.
     */
    public Fragment instantiateItem(ViewGroup container, int position) {
        String tag = "android:switcher:" + container.getId() + ":" + position;
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment == null) {
            fragment = getItem(position);
            // Commits the add at once; the support library's adapter queues it and commits it in
            // finishUpdate, and it re-attaches fragments it finds.
            fragmentManager.beginTransaction().add(container.getId(), fragment, tag).commit();
        }
        return fragment;
    }
}
