package sdk.core.common.app;

import a.a.a.a.KC_f;

/**
 * The activity that hosts the SDK's screens (its BaseFragments).
 */
public class HostActivity extends KC_f {
}
