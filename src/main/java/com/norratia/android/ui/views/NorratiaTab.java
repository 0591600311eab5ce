package com.norratia.android.ui.views;

import android.view.View;

/**
 * One tab of NorratiaTabBar, as TabBuilder builds it: its type, label, position and the view
 * shown in the bar.
 */
public class NorratiaTab {

    public enum TabType {
        SHARE,
        WATCH,
        PROFILE
    }

    private TabType type;
    private String text;
    private boolean requiresInternet;
    private int index;
    private View displayView;

    public TabType getType() {
        return type;
    }

    public void setType(TabType type) {
        this.type = type;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setRequiresInternet(boolean requiresInternet) {
        this.requiresInternet = requiresInternet;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public View getDisplayView() {
        return displayView;
    }

    public void setDisplayView(View displayView) {
        this.displayView = displayView;
    }
}
