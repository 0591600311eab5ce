package com.norratia.android;

import static org.junit.Assert.assertNotNull;

import com.norratia.android.ui.NorratiaActivity;

import org.junit.Test;

public class NorratiaActivityTest extends SdkTestBase {
    @Test
    public void opensTabs() {
        NorratiaActivity activity = open(0);
        assertNotNull(activity.findViewById(sdk.shared.res.util.ResourceLookup.getIdentifier("id", "rootViewContainer")));
    }
}
