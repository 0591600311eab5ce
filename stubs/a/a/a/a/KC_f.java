/*
 * A small stand-in for the Android support library's FragmentActivity, handing on to the
 * platform's android.app.Activity and its fragment manager.
 */
package a.a.a.a;

import android.app.Activity;

public class KC_f extends Activity {

    public KC_h getSupportFragmentManager() {
        return new KC_h(getFragmentManager());
    }
}
