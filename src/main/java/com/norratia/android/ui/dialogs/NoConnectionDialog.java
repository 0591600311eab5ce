/*
 * An error dialog whose title and message come from the no-connection strings; showing it does
 * nothing else.
 */
package com.norratia.android.ui.dialogs;

import sdk.shared.res.util.ResourceLookup;

/**
 * Tells the user that the screen needs a network connection, which there is none of.
 */
public class NoConnectionDialog extends ErrorDialogBuilder {
    public NoConnectionDialog() {
        setTitle(ResourceLookup.getString("norratiaNoConnection"));
        setMessage(ResourceLookup.getString("norratiaCheckInternetConnection"));
    }
}
