/*
 * A small stand-in for the Android support library's FragmentTransaction, handing on to the
 * platform's android.app.FragmentTransaction.
 */
package a.a.a.a;

import android.app.FragmentTransaction;

public class KC_s {
    private final FragmentTransaction transaction;

    KC_s(FragmentTransaction transaction) {
        this.transaction = transaction;
    }

    /**
     * add.
     */
    public KC_s a(int containerViewId, KC_e fragment) {
        transaction.add(containerViewId, fragment);
        return this;
    }

    /**
     * replace.
     */
    public KC_s b(int containerViewId, KC_e fragment) {
        transaction.replace(containerViewId, fragment);
        return this;
    }

    /**
     * addToBackStack.
     */
    public KC_s a(String name) {
        transaction.addToBackStack(name);
        return this;
    }

    /**
     * setTransition.
     */
    public KC_s a(int transit) {
        transaction.setTransition(transit);
        return this;
    }

    /**
     * commit.
     */
    public int a() {
        return transaction.commit();
    }
}
