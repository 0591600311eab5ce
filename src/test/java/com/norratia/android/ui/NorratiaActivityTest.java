/*
 * Opens NorratiaActivity once in each mode and passes it to assertTabs, which matches the labels
 * in tabbar_items to the children of pager by index, so a tab's label and its page must sit at the
 * same position.
 */
package com.norratia.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norratia.android.Norratia;
import com.norratia.android.SdkTestBase;
import com.norratia.android.core.LocalVideo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class NorratiaActivityTest extends SdkTestBase {
    /** Each mode's tabs; each tab shows its inflated page, the filter shows on Watch only, back leaves. */
    @Test
    public void tabsInBothModes() {
        // Set before the default mode opens so that the share flow has a video.
        Norratia.setVideoToShare(new LocalVideo("rec", RuntimeEnvironment.getApplication().getFilesDir().getPath()));
        assertTabs(NorratiaActivity.DEFAULT_MODE, "SHARE", "VIDEOS", "PROFILE");
        // The first activity is torn down through the base class's controller before the
        // watch-only activity opens.
        controller.pause().stop().destroy();
        assertTabs(NorratiaActivity.WATCH_ONLY_MODE, "VIDEOS", "PROFILE");
    }

    private void assertTabs(int mode, String... labels) {
        NorratiaActivity activity = open(mode);
        View root = activity.getWindow().getDecorView();
        ViewGroup items = find(root, "tabbar_items"), pager = find(root, "pager");
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < items.getChildCount(); i++) {
            shown.add(((TextView) items.getChildAt(i)).getText().toString());
        }
        assertEquals(List.of(labels), shown);
        // A page whose view failed to inflate adds no child.
        assertEquals(labels.length, pager.getChildCount());
        // Tabs are clicked from last to first, so with three labels the order is PROFILE, VIDEOS,
        // SHARE, and after each click every page and every label is checked again.
        for (int i = labels.length - 1; i >= 0; i--) {
            items.getChildAt(i).performClick();
            idle();
            for (int p = 0; p < labels.length; p++) {
                // The message pairs the clicked label with the page index, as in "VIDEOS 1", so a
                // failure shows which pair was wrong.
                assertEquals(labels[i] + " " + p, p == i, pager.getChildAt(p).getVisibility() == View.VISIBLE);
                assertEquals(p == i, items.getChildAt(p).isSelected());
            }
            // tabbar_filter follows the selected label and not the mode, so VIDEOS shows it in
            // both modes.
            assertEquals(labels[i].equals("VIDEOS"), find(root, "tabbar_filter").getVisibility() == View.VISIBLE);
        }
        find(root, "tabbar_back").performClick();
        assertTrue(activity.isFinishing());
    }
}
