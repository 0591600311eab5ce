/*
 * A reusable dialog fragment carrying a title, a message and an optional button label, set through
 * chained setters. It is built into an AlertDialog only when the fragment manager shows it. The
 * three subclasses fix the title and message in their constructors.
 */
package com.norratia.android.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import sdk.shared.res.util.ResourceLookup;

/**
 * An error dialog with an optional title, a message and a button that only dismisses it (OK unless
 * set). The setters chain, and show puts it up through the screen's fragment manager.
 */
public class ErrorDialogBuilder extends DialogFragment {
    /**
     * These are held in plain fields rather than in the fragment's arguments, and onCreateDialog
     * reads them, so they must be set before the dialog is created.
     */
    private String title;
    private String message;
    private String buttonText;

    public ErrorDialogBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public ErrorDialogBuilder setMessage(String message) {
        this.message = message;
        return this;
    }

    public ErrorDialogBuilder setButtonText(String buttonText) {
        this.buttonText = buttonText;
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(buttonText != null ? buttonText : ResourceLookup.getString("norratiaOk"), null)
                .create();
    }
}
