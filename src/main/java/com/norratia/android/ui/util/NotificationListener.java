package com.norratia.android.ui.util;

import com.norratia.android.ui.views.NorratiaTab;

/**
 * Told by NorratiaTabBar which tab the user picked.
 */
public interface NotificationListener {
    void onTabSelected(NorratiaTab tab);
}
