/*
 * Loads typefaces from the app's assets and caches them by asset name, so each file is read only
 * once. getTypeface maps a weight to its asset file. setFont swaps a loaded typeface into one of
 * Typeface's static fields by reflection. Both go through fromAsset, which needs SdkState's
 * context to be set before the first load of each asset; otherwise the default typeface is cached
 * for that asset.
 */
package com.norratia.android.fonts;

import android.graphics.Typeface;

import com.norratia.android.Norratia;
import com.norratia.android.SdkState;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads the SDK's typefaces from the app's assets by file name, once each.
 */
public final class FontLoader {
    /**
     * Maps an asset name to its loaded typeface and is guarded by fromAsset's lock.
     */
    private static final Map<String, Typeface> loaded = new HashMap<String, Typeface>();

    private FontLoader() {
    }

    public enum FontWeight {
        REGULAR("proximanova_regular.otf"),
        SEMIBOLD("proximanova_semibold.otf");

        /**
         * The asset file name that getTypeface passes to fromAsset.
         */
        final String asset;

        FontWeight(String asset) {
            this.asset = asset;
        }
    }

    public static Typeface getTypeface(FontWeight weight) {
        return fromAsset(weight.asset);
    }

    /**
     * Puts the typeface from the named asset in place of one of Typeface's own, named by its field
     * (e.g. "SANS_SERIF"), so views that ask for that family draw with it. Where the platform does
     * not let the field be set, the default typeface stays and a warning is logged.
     */
    public static void setFont(String typefaceField, String asset) {
        try {
            // An unknown field name throws NoSuchFieldException, which the catch below turns into
            // a warning.
            Field field = Typeface.class.getDeclaredField(typefaceField);
            field.setAccessible(true);
            // The target object is null because the field is static.
            field.set(null, fromAsset(asset));
        } catch (Exception e) {
            Norratia.Logger.warn("Could not set the " + typefaceField + " typeface to " + asset + ": " + e);
        }
    }

    /**
     * A missing asset gives the default typeface, with a warning.
     */
    private static synchronized Typeface fromAsset(String asset) {
        Typeface typeface = loaded.get(asset);
        if (typeface == null) {
            try {
                // A null context also ends in the catch, because the NullPointerException it
                // causes is a RuntimeException.
                typeface = Typeface.createFromAsset(SdkState.getContext().getAssets(), asset);
            } catch (RuntimeException e) {
                Norratia.Logger.warn("Could not load the font " + asset + ": " + e);
                // The fallback is cached as well, so a missing asset logs one warning and later
                // calls return DEFAULT without retrying.
                typeface = Typeface.DEFAULT;
            }
            loaded.put(asset, typeface);
        }
        return typeface;
    }
}
