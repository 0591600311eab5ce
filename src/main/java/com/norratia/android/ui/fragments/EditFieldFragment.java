/*
 * One screen for editing the email, password or tagline of the signed-in account. The view is
 * shaped by the field type. Save validates the input, checks the network, then runs an
 * AccountFieldUpdateTask, which calls back with success or failure. On success the new email or
 * tagline is written into the stored user and the screen pops itself off the back stack, while a
 * failure shows an error dialog and re-enables saving.
 */
package com.norratia.android.ui.fragments;

import android.os.Bundle;
import android.text.InputType;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.norratia.android.server.model.sdk.StatusModel;
import com.norratia.android.server.model.sdk.UserModel;
import com.norratia.android.share.NorratiaAccount;
import com.norratia.android.ui.dialogs.ErrorDialogBuilder;
import com.norratia.android.ui.dialogs.NoConnectionDialog;
import com.norratia.android.ui.task.AccountFieldUpdateTask;
import com.norratia.android.ui.util.CountFormatter;
import com.norratia.android.ui.util.TabBuilder;

import sdk.core.common.app.BaseFragment;
import sdk.shared.res.util.ResourceLookup;

/**
 * Changes one account field: the email or the tagline, which start filled in with the stored
 * value, or the password, which also asks for the current one. Saving sends the change and, once
 * the server takes it, stores it and goes back.
 */
public final class EditFieldFragment extends BaseFragment implements AccountFieldUpdateTask.FieldUpdateListener {
  /**
   * Must be set when the view is built. The no-argument constructor leaves it null.
   */
  private AccountFieldUpdateTask.FieldType fieldType;
  /**
   * Kept so the progress overlay can be put on and taken off its parent view.
   */
  private View rootView;
  /**
   * Only shown for the password, where it holds the current password.
   */
  private EditText currentField;
  private EditText valueField;
  private Button saveButton;
  /**
   * The most recent update; it is cancelled when a new save starts or when the view is destroyed.
   */
  private AccountFieldUpdateTask updateTask;

  public EditFieldFragment() {
    // Required empty public constructor
  }

  /**
   * The field type is kept only in this field, not in the fragment's arguments.
   */
  public EditFieldFragment(AccountFieldUpdateTask.FieldType fieldType) {
    this.fieldType = fieldType;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(ResourceLookup.getIdentifier("layout", "z_norratia_fragment_edit_field"), container, false);
    currentField = (EditText) rootView.findViewById(ResourceLookup.getIdentifier("id", "currentValue"));
    valueField = (EditText) rootView.findViewById(ResourceLookup.getIdentifier("id", "newValue"));
    // Both password boxes share this masked text type.
    int passwordType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
    String title;
    // Only the password asks for the current value; the others send the stored one.
    currentField.setVisibility(View.GONE);
    // A null field type fails here. The default branch serves the tagline and every type other
    // than email and password.
    switch (fieldType) {
      case EMAIL:
        title = ResourceLookup.getString("norratiaChangeEmail");
        valueField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // Email and tagline start with the stored value so the user edits it; the password box
        // starts empty.
        valueField.setText(storedValue());
        break;
      case PASSWORD:
        title = ResourceLookup.getString("norratiaChangePassword");
        currentField.setVisibility(View.VISIBLE);
        currentField.setInputType(passwordType);
        currentField.setHint(ResourceLookup.getString("norratiaCurrentPassword"));
        valueField.setInputType(passwordType);
        valueField.setHint(ResourceLookup.getString("norratiaNewPassword"));
        break;
      default:
        title = ResourceLookup.getString("norratiaChangeTagline");
        valueField.setText(storedValue());
        break;
    }
    TabBuilder.bindHeader(rootView, title);

    saveButton = (Button) rootView.findViewById(ResourceLookup.getIdentifier("id", "save"));
    saveButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The current box is read even when it is hidden; for email and tagline that text is not
        // used.
        save(currentField.getText().toString(), valueField.getText().toString());
      }
    });
    return rootView;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    if (updateTask != null) {
      updateTask.cancel(true);
    }
  }

  /**
   * The stored user's email or tagline, or an empty text when there is none.
   */
  private String storedValue() {
    // Reads the user each time, so it reflects the latest saved account.
    UserModel user = NorratiaAccount.getStoredUser();
    String value = null;
    if (user != null) {
      value = (fieldType == AccountFieldUpdateTask.FieldType.EMAIL) ? user.email : user.tagline;
    }
    return (value != null) ? value : "";
  }

  /**
   * Runs in order: validation, then the network check, then the update. For a password, the
   * current box is checked first and its error returns at once. New password lengths of 1 to 5
   * give the minimum error, 6 to 30 pass, and 31 or more give the maximum error.
   */
  void save(String current, String value) {
    // The email and password follow the sign-up rules: a well formed email, a password of 6 to
    // 30 characters, and nothing left empty.
    String error = null;
    if (fieldType == AccountFieldUpdateTask.FieldType.EMAIL) {
      if (value.length() == 0) {
        error = ResourceLookup.getString("norratiaEmailEnter");
      } else if (!Patterns.EMAIL_ADDRESS.matcher(value).matches()) {
        error = ResourceLookup.getString("norratiaEmailInvalid");
      }
    } else if (fieldType == AccountFieldUpdateTask.FieldType.PASSWORD) {
      if (current.length() == 0) {
        currentField.setError(ResourceLookup.getString("norratiaPasswordEnter"));
        return;
      }
      if (value.length() == 0) {
        error = ResourceLookup.getString("norratiaPasswordEnter");
      } else if (value.length() < 6) {
        error = ResourceLookup.getString("norratiaPasswordMinCharacters");
      } else if (value.length() >= 31) {
        error = ResourceLookup.getString("norratiaPasswordMaxCharacters");
      }
    }
    // A null error clears any message left from an earlier attempt.
    valueField.setError(error);
    if (error != null) {
      return;
    }
    // Checked only after the input is valid, so the user sees mistakes without being online.
    if (!ResourceLookup.isNetworkAvailable()) {
      new NoConnectionDialog().show(getHostActivity().getFragmentManager(), null);
      return;
    }

    // Disabling the button and showing progress blocks a second submit until a callback runs.
    saveButton.setEnabled(false);
    TabBuilder.showProgress((ViewGroup) rootView.getParent());
    if (updateTask != null) {
      updateTask.cancel(true);
    }
    updateTask = new AccountFieldUpdateTask(this, fieldType);
    updateTask.execute((fieldType == AccountFieldUpdateTask.FieldType.PASSWORD) ? current : storedValue(), value);
  }

  @Override
  public void onFieldUpdated(AccountFieldUpdateTask task, String value) {
    // Progress is hidden before anything else, so the overlay never outlives the request.
    TabBuilder.hideProgress((ViewGroup) rootView.getParent());
    // The password is not kept on the device; the email and tagline live in the stored user.
    UserModel user = NorratiaAccount.getStoredUser();
    // Only email and tagline are written back, and only when a stored user exists; the field type
    // is taken from the task that finished.
    if (user != null && task.fieldType != AccountFieldUpdateTask.FieldType.PASSWORD) {
      if (task.fieldType == AccountFieldUpdateTask.FieldType.EMAIL) {
        user.email = value;
      } else {
        user.tagline = value;
      }
      NorratiaAccount.saveUser(user);
    }
    ResourceLookup.hideKeyboard(getHostActivity(), valueField);
    // Leaving happens immediately, so the button is not re-enabled on success.
    getHostActivity().getFragmentManager().popBackStackImmediate();
  }

  @Override
  public void onFieldUpdateFailed(AccountFieldUpdateTask task, StatusModel status) {
    // Re-enabling the button lets the user retry with the same input.
    TabBuilder.hideProgress((ViewGroup) rootView.getParent());
    saveButton.setEnabled(true);
    // The server's own message is preferred; a null one falls back to the generic profile error.
    String message = CountFormatter.getErrorMessage(status);
    if (message == null) {
      message = ResourceLookup.getString("norratiaProfileErrorMessage");
    }
    new ErrorDialogBuilder().setTitle(ResourceLookup.getString("norratiaProfileErrorTitle")).setMessage(message)
        .show(getHostActivity().getFragmentManager(), "");
  }
}
