package sdk.core.common.app;

import android.app.Activity;

/**
 * The activity that hosts the SDK's screens (its BaseFragments).
 */
public class HostActivity extends Activity {
}
