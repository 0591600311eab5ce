/*
 * Runs the sign-up form: each field is checked locally when it loses focus, and the username and
 * email are also sent to a KeyedRequestTask whose answer comes back through onResult as a field
 * error. Submission, from the create button or the email keyboard's Done action, goes through
 * submitProfile. It disables the form, repeats the local checks, requires all three fields to be
 * non-empty, then asks the user to confirm the email in a dialog. Confirming starts a
 * ProfileCreateTask, and onProfileCreated or onProfileFailed ends the flow by saving the session
 * and leaving the screen, or by showing an error dialog.
 */
package com.norratia.android.ui.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.norratia.android.Norratia;
import com.norratia.android.server.data.types.FieldType;
import com.norratia.android.server.model.sdk.StatusModel;
import com.norratia.android.server.model.sdk.UserModel;
import com.norratia.android.ui.dialogs.ErrorDialogBuilder;
import com.norratia.android.ui.dialogs.NoConnectionDialog;
import com.norratia.android.ui.util.CountFormatter;
import com.norratia.android.ui.util.TabBuilder;
import com.norratia.android.ui.task.KeyedRequestTask;
import com.norratia.android.ui.task.ProfileCreateTask;

import sdk.core.common.app.BaseFragment;
import sdk.core.common.app.HostActivity;
import sdk.shared.res.util.ResourceLookup;

@SuppressLint("ClickableViewAccessibility")
public final class CreateProfileFragment extends BaseFragment implements ProfileCreateTask.ProfileCreateListener, KeyedRequestTask.ValidationListener {
  private View rootView;

  private EditText usernameField;
  private EditText passwordField;
  private EditText emailField;
  private Button createButton;

  /**
   * Each of these holds the latest request of its kind, so a new request can cancel the earlier
   * one and onDestroyView can cancel what is still held; null means none has been started yet.
   */
  private KeyedRequestTask usernameTask = null;
  private KeyedRequestTask validationTask = null;
  private KeyedRequestTask emailTask = null;
  private ProfileCreateTask createTask = null;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The layout and every view below are resolved by resource name at runtime through
    // ResourceLookup.
    rootView = inflater.inflate(ResourceLookup.getIdentifier("layout", "z_norratia_fragment_create_profile"), container, false);

    // set up links to ToS and Privacy Policy

    TextView privacyAndTerms = (TextView) rootView.findViewById(ResourceLookup.getIdentifier("id", "privacyAndTerms"));
    String blurb = ResourceLookup.getString("norratiaAgreementBlurb");
    String privacy = ResourceLookup.getString("norratiaPrivacyPolicy"), tos = ResourceLookup.getString("norratiaTermsOfService");
    // Both link texts must occur inside the blurb; otherwise indexOf returns -1, and setSpan
    // rejects a negative start with an exception.
    int privacyIdx = blurb.indexOf(privacy), tosIdx = blurb.indexOf(tos);
    PrivacyLinkSpan privacyLinkSpan = new PrivacyLinkSpan(this, "https://www.videoapp.example/app/v2/legal/privacy/");
    TermsLinkSpan tosLinkSpan = new TermsLinkSpan(this, "https://www.videoapp.example/app/v2/legal/tos/");
    SpannableStringBuilder blurbBuilder = new SpannableStringBuilder(blurb);
    blurbBuilder.setSpan(privacyLinkSpan, privacyIdx, privacyIdx + privacy.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
    blurbBuilder.setSpan(tosLinkSpan, tosIdx, tosIdx + tos.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
    privacyAndTerms.setText(blurbBuilder, TextView.BufferType.SPANNABLE);
    // Without LinkMovementMethod, taps on the text are not routed to the spans, so their onClick
    // would never run.
    privacyAndTerms.setMovementMethod(LinkMovementMethod.getInstance());

    TabBuilder.bindHeader(rootView, ResourceLookup.getString("norratiaCreateProfile"));

    usernameField = (EditText) rootView.findViewById(ResourceLookup.getIdentifier("id", "username"));
    usernameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean hasFocus) {
        // Work happens only when focus leaves the field. A local pass clears the error and, with a
        // network, cancels any earlier username check before starting one for the current text.
        if (!hasFocus) {
          String username = usernameField.getText().toString();

          if (validateUsername(username) && ResourceLookup.isNetworkAvailable()) {
            usernameField.setError(null);

            if (ResourceLookup.isNetworkAvailable()) {
              if (usernameTask != null) {
                usernameTask.cancel(true);
              }
              // The fragment is passed as the task's ValidationListener, and the field type tells
              // onResult which field to mark.
              usernameTask = new KeyedRequestTask(CreateProfileFragment.this, FieldType.USERNAME);
              usernameTask.execute(username);
            }
          }
        }
      }
    });

    passwordField = (EditText) rootView.findViewById(ResourceLookup.getIdentifier("id", "password"));
    passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean hasFocus) {
        if (!hasFocus) {
          String password = passwordField.getText().toString();

          // The password gets only the local length rule; no server check is started for it.
          validatePassword(password);
        }
      }
    });

    emailField = (EditText) rootView.findViewById(ResourceLookup.getIdentifier("id", "email"));
    emailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean hasFocus) {
        if (!hasFocus) {
          String email = emailField.getText().toString();

          if (validateEmail(email) && ResourceLookup.isNetworkAvailable()) {
            if (emailTask != null) {
              emailTask.cancel(true);
            }
            emailTask = new KeyedRequestTask(CreateProfileFragment.this, FieldType.EMAIL);
            emailTask.execute(email);
          }
        }
      }
    });
    emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the Done action submits, and only when the email passes its format check. Returning
        // true consumes every editor action, so other actions do nothing here.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          String username = usernameField.getText().toString();
          String password = passwordField.getText().toString();
          String email = emailField.getText().toString();
          if (validateEmail(email)) {
            submitProfile(username, password, email);
          }
        }
        return true;
      }
    });

    createButton = (Button) rootView.findViewById(ResourceLookup.getIdentifier("id", "createProfile"));
    createButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        String username = usernameField.getText().toString();
        String password = passwordField.getText().toString();
        String email = emailField.getText().toString();
        submitProfile(username, password, email);
      }
    });

    return rootView;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();

    if (usernameTask != null) {
      usernameTask.cancel(true);
    }
    if (emailTask != null) {
      emailTask.cancel(true);
    }
    if (createTask != null) {
      createTask.cancel(true);
    }
  }

  /**
   * Empty input passes, so a blank field shows no error on focus change; submitProfile reports
   * empty fields separately. Lengths 1 to 4 fail as too short and 16 or more as too long, so 5 to
   * 15 characters pass. Every outcome sets or clears the field error.
   */
  boolean validateUsername(String username) {
    if (username.length() < 5 && username.length() > 0) {
      usernameField.setError(ResourceLookup.getString("norratiaUsernameMinCharacters"));
      return false;
    } else if (username.length() >= 16) {
      usernameField.setError(ResourceLookup.getString("norratiaUsernameMaxCharacters"));
      return false;
    } else {
      usernameField.setError(null);
      return true;
    }
  }

  /**
   * Same pattern as validateUsername with other bounds: 1 to 5 characters is too short and 31 or
   * more too long, so 6 to 30 pass, and empty passes.
   */
  boolean validatePassword(String password) {
    if (password.length() < 6 && password.length() > 0) {
      passwordField.setError(ResourceLookup.getString("norratiaPasswordMinCharacters"));
      return false;
    } else if (password.length() >= 31) {
      passwordField.setError(ResourceLookup.getString("norratiaPasswordMaxCharacters"));
      return false;
    } else {
      passwordField.setError(null);
      return true;
    }
  }

  /**
   * Empty passes. Any other text must match Patterns.EMAIL_ADDRESS; for example, text with no
   * at-sign fails.
   */
  boolean validateEmail(String email) {
    if (email.length() > 0 && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
      emailField.setError(ResourceLookup.getString("norratiaEmailInvalid"));
      return false;
    } else {
      emailField.setError(null);
      return true;
    }
  }

  void submitProfile(String username, String password, String email) {
    // The form is disabled before any checks, so every way out must re-enable it. The invalid
    // branch below does this, and the dialog's dismiss listener covers the rest.
    setFormEnabled(false);
    boolean valid = true;
    // All three validators run, with no early exit, so each field shows its own error at once.
    if (!validateUsername(username)) {
      valid = false;
    }
    if (!validatePassword(password)) {
      valid = false;
    }
    if (!validateEmail(email)) {
      valid = false;
    }

    // Empty fields pass the validators, so they are caught only here. For example, a blank
    // username with a valid password and email gets the enter-username error and stops submission.
    if (valid) {
      if (username.length() == 0) {
        usernameField.setError(ResourceLookup.getString("norratiaUsernameEnter"));
        valid = false;
      }
      if (password.length() == 0) {
        passwordField.setError(ResourceLookup.getString("norratiaPasswordEnter"));
        valid = false;
      }
      if (email.length() == 0) {
        emailField.setError(ResourceLookup.getString("norratiaEmailEnter"));
        valid = false;
      }
    }

    if (!valid) {
      setFormEnabled(true);
      return;
    }

    String emailEntered = ResourceLookup.getString("norratiaEmailEntered");
    // Every %@ placeholder in the localized text is replaced by the typed email to build the
    // confirmation message.
    emailEntered = emailEntered.replace("%@", email);
    AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity());
    builder.setPositiveButton(ResourceLookup.getString("norratiaYes"), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int i) {
        // With no network, the dialog only shows a notice and no task starts.
        if (!ResourceLookup.isNetworkAvailable()) {
          new NoConnectionDialog().show(getHostActivity().getFragmentManager(), null);
          return;
        }

        // The spinner goes on the container that holds this fragment's view, not on the view
        // itself.
        ViewGroup contentView = (ViewGroup) rootView.getParent();
        TabBuilder.showProgress(contentView);

        if (createTask != null) {
          createTask.cancel(true);
        }
        createTask = new ProfileCreateTask(CreateProfileFragment.this);
        // This is where we actually send the profile data. Encapsulating the login
        // credentials into a string array to send to the task.
        String[] loginParams = {username, password, email};
        createTask.execute(loginParams);
      }
    }).setNegativeButton(ResourceLookup.getString("norratiaNo"), null).setTitle(ResourceLookup.getString("norratiaEmailCorrect")).setMessage(emailEntered);
    AlertDialog dialog = builder.create();
    // The dialog's buttons dismiss it, so this runs after Yes, No or a back press alike and
    // re-enables the form.
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialogInterface) {
        setFormEnabled(true);
      }
    });
    dialog.show();
  }

  // ---------------------- Profile Create Listener ---------------------------

  @Override
  public void onProfileCreated(UserModel user, String email, String authToken) {
    // The spinner shown at confirmation is removed first in both outcomes.
    ViewGroup contentView = (ViewGroup) rootView.getParent();
    TabBuilder.hideProgress(contentView);

    // The stored username comes from the returned user model, not the email argument. apply()
    // writes asynchronously.
    SharedPreferences.Editor prefs = Norratia.getSharedPreferences().edit();
    prefs.putString("NorratiaUsername", user.username);
    prefs.putString("NorratiaAuthToken", authToken);
    // The whole user model is stored as JSON under its own key, alongside the name and token.
    Gson jsonMapper = new Gson();
    String userJson = jsonMapper.toJson(user);
    prefs.putString("NorratiaUserModel", userJson);
    prefs.apply();
    Norratia.getAuthCenter().setLoggedIn("Norratia", true);

    ResourceLookup.hideKeyboard(getHostActivity(), emailField);

    HostActivity hostActivity = getHostActivity();
    // Popping immediately leaves this screen for the one below it on the back stack.
    hostActivity.getFragmentManager().popBackStackImmediate();
  }

  @Override
  public void onProfileFailed(StatusModel status) {
    ViewGroup contentView = (ViewGroup) rootView.getParent();
    TabBuilder.hideProgress(contentView);

    // The default message is used when status is null, and it is restored when the formatter
    // returns null for a status.
    String errorMessage = ResourceLookup.getString("norratiaProfileErrorMessage");
    if (status != null) {
      errorMessage = CountFormatter.getErrorMessage(status);
    }
    if (errorMessage == null) {
      errorMessage = ResourceLookup.getString("norratiaProfileErrorMessage");
    }

    ErrorDialogBuilder errorDialogBuilder = new ErrorDialogBuilder();
    errorDialogBuilder.setTitle(ResourceLookup.getString("norratiaProfileErrorTitle")).setMessage(errorMessage).show(getHostActivity().getFragmentManager(), "");
  }

  // ------------------------ Validation Listener -----------------------------

  @Override
  public void onResult(FieldType type, StatusModel status) {
    // Every validation callback is logged, with the code and reason added when a status is
    // present.
    Norratia.Logger.info("Something when wrong when validating " + type);
    if (status != null) {
      Norratia.Logger.info("    status_code: " + status.status_code);
      Norratia.Logger.info("    status_reason: " + status.status_reason);
    }
    // The field type chosen when the task was created decides which field shows the error text.
    // Any other type matches no case and changes nothing.
    switch (type) {
      case USERNAME:
        usernameField.setError(CountFormatter.getErrorMessage(status));
        break;
      case EMAIL:
        emailField.setError(CountFormatter.getErrorMessage(status));
        break;
      case PASSWORD:
        passwordField.setError(CountFormatter.getErrorMessage(status));
        break;
    }
  }

  /**
   * The fields and button are toggled as a group, so nothing can be edited and create cannot be
   * tapped again while a submission is being confirmed.
   */
  private void setFormEnabled(boolean enabled) {
    createButton.setEnabled(enabled);
    usernameField.setEnabled(enabled);
    passwordField.setEnabled(enabled);
    emailField.setEnabled(enabled);
  }

}
