/*
 * A small stand-in for the Android support library's FragmentPagerAdapter, handing on to the
 * platform's android.app.FragmentManager: each page is a fragment added to the pager under a tag
 * made of the pager's id and the page's position, so a re-created fragment is found again.
 */
package a.a.a.a;

import android.app.Fragment;
import android.view.ViewGroup;

public abstract class KC_k {
    private final KC_h fragmentManager;

    public KC_k(KC_h fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    /**
     * getItem: a new fragment for the page.
     */
    public abstract KC_e a(int position);

    /**
     * getCount.
     */
    public abstract int a();

    /**
     * The page's fragment in the given pager, added to it the first time.
     */
    public KC_e instantiateItem(ViewGroup container, int position) {
        String tag = "android:switcher:" + container.getId() + ":" + position;
        Fragment fragment = fragmentManager.manager.findFragmentByTag(tag);
        if (fragment == null) {
            fragment = a(position);
            fragmentManager.manager.beginTransaction().add(container.getId(), fragment, tag).commit();
        }
        return (KC_e) fragment;
    }
}
