/*
 * Gives the SDK's fragments a typed handle on their hosting activity and a simpler result
 * callback: onActivityResult keeps the returned Intent, then calls onRequestResult with only the
 * request code, so subclasses read the data through getResultData.
 */
package sdk.core.common.app;

import android.app.Fragment;
import android.content.Intent;

/**
 * Base of the SDK's screens: a fragment in a HostActivity that starts other activities for its
 * screens and hands a requested result on to onRequestResult.
 */
public class BaseFragment extends Fragment {
    /**
     * The data the last activity started for a result returned.
     */
    private Intent resultData;

    public HostActivity getHostActivity() {
        return (HostActivity) getActivity();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Kept before the callback runs, so an override of onRequestResult already sees this
        // result's data rather than the previous one.
        resultData = data;
        onRequestResult(requestCode);
    }

    /**
     * Called when an activity started with startActivityForResult returns.
     */
    public void onRequestResult(int requestCode) {
    }

    public Intent getResultData() {
        return resultData;
    }
}
