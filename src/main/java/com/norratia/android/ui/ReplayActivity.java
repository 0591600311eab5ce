/*
 * Shows a replay video fragment inside a full-size vertical LinearLayout built in code. The
 * fragment receives the launching intent's extras as its arguments and is added only on first
 * creation. On re-creation the fragment manager puts the fragment back into the container with the
 * same fixed id. A flag records whether back was pressed, which callers read through
 * getBackPressed.
 */
package com.norratia.android.ui;

import sdk.core.common.app.HostActivity;

import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.norratia.android.ui.fragments.BasePlayerFragment;
import com.norratia.android.ui.fragments.ReplayVideoFragment;

/**
 * Activity hosting a replay video fragment, configured from the intent extras.
 */
public class ReplayActivity extends HostActivity {
    private BasePlayerFragment replayFragment;
    private boolean backPressed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fixed id lets the restored fragment find this container again after re-creation.
        int LAYOUT_ID = 1234321;
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setId(LAYOUT_ID);
        linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        setContentView(linearLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

        // Returning here leaves replayFragment null on a re-created activity.
        if (savedInstanceState != null) {
            return;
        }

        Bundle extras = getIntent().getExtras();

        replayFragment = new ReplayVideoFragment();
        replayFragment.setArguments(extras);

        getFragmentManager().beginTransaction().add(linearLayout.getId(), replayFragment).commit();
    }

    public boolean getBackPressed() { return backPressed; }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        backPressed = true;
    }
}
