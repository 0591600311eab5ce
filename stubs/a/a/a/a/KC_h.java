/*
 * A small stand-in for the Android support library's FragmentManager, handing on to the
 * platform's android.app.FragmentManager.
 */
package a.a.a.a;

import android.app.FragmentManager;

public class KC_h {
    final FragmentManager manager;

    KC_h(FragmentManager manager) {
        this.manager = manager;
    }

    /**
     * beginTransaction.
     */
    public KC_s a() {
        return new KC_s(manager.beginTransaction());
    }

    /**
     * popBackStack.
     */
    public void c() {
        manager.popBackStack();
    }

    public boolean popBackStackImmediate() {
        return manager.popBackStackImmediate();
    }

    /**
     * The platform's fragment manager this one hands on to, for platform dialog fragments.
     */
    public FragmentManager getFragmentManager() {
        return manager;
    }
}
