/*
 * Resolves the SDK's resources by name at run time through the application context held by
 * SdkState, so every name-based getter needs SdkState to have a context first. getIdentifier is
 * the single lookup, and the typed getters pass it a resource type and hand the id on to
 * Resources. The other static helpers convert units with a caller's display metrics, hide the soft
 * keyboard, check the active network, give the data directory and set an activity's result.
 */
package sdk.shared.res.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.norratia.android.SdkState;

/**
 * Looks up the SDK's resources by name in the app's package, and holds the small helpers that go
 * with them: unit conversion, the soft keyboard and the network state.
 */
public final class ResourceLookup {
    private ResourceLookup() {
    }

    /**
     * The id of the named resource of the given type ("layout", "id", "string", ...), or 0 when
     * there is none.
     */
    public static int getIdentifier(String type, String name) {
        Context context = SdkState.getContext();
        // The package searched is the app's own, so the resources must be present in the app under
        // exactly these names.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static String getString(String name) {
        // A missing name gives id 0 here, which Resources rejects with NotFoundException instead
        // of returning null; the other typed getters fail the same way.
        return SdkState.getContext().getString(getIdentifier("string", name));
    }

    public static String getQuantityString(String name, int quantity, Object... formatArgs) {
        // quantity only selects the plural form, so if the text shows the number it must also be
        // passed among formatArgs.
        return SdkState.getContext().getResources().getQuantityString(getIdentifier("plurals", name), quantity, formatArgs);
    }

    public static int getColor(String name) {
        return SdkState.getContext().getResources().getColor(getIdentifier("color", name));
    }

    /**
     * The named dimension in whole pixels.
     */
    public static int getDimension(String name) {
        // getDimensionPixelSize rounds to whole pixels and gives at least 1 for a non-zero size;
        // for example 10dp at density 1.5 is 15.
        return SdkState.getContext().getResources().getDimensionPixelSize(getIdentifier("dimen", name));
    }

    /**
     * The dimension with the given id in density-independent pixels, the unit of a web page's CSS
     * pixels.
     */
    public static float getDimensionDp(int id, Context context) {
        // getDimension already returns pixels, so dividing by density undoes the scaling: a 12dp
        // dimension at density 2.0 reads 24 and gives back 12.0.
        return context.getResources().getDimension(id) / context.getResources().getDisplayMetrics().density;
    }

    public static Drawable getDrawable(String name) {
        return SdkState.getContext().getResources().getDrawable(getIdentifier("drawable", name));
    }

    public static int dpToPx(int dp, Context context) {
        // Rounded to the nearest pixel: 10dp at density 1.5 is 15, and 3dp at 1.5 is 4.5, which
        // rounds to 5.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    /**
     * A text size in scaled pixels, in pixels.
     */
    public static float spToPx(float sp, Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }

    /**
     * A text size in pixels, in scaled pixels.
     */
    public static float pxToSp(float px, Context context) {
        // scaledDensity includes the user's font scale, so 30px at density 2 with font scale 1.5
        // is 10sp.
        return px / context.getResources().getDisplayMetrics().scaledDensity;
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flags 0 hide the keyboard however it was shown; the view only supplies the window token.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) SdkState.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when there is no default network, which counts as
        // unavailable.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The app's data directory, where the SDK keeps its cache files.
     */
    public static String getDataDirectory() {
        return SdkState.getContext().getApplicationInfo().dataDir;
    }

    /**
     * Hands the data of a finished request on as the host activity's result, for whoever started
     * the SDK's screens.
     */
    public static void reportResult(Activity host, Intent data) {
        // The result code is always RESULT_OK, whatever data holds, including null.
        host.setResult(Activity.RESULT_OK, data);
    }
}
