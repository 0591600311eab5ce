/*
 * Collects a username and password. attemptSignIn checks that both are non-empty and that the
 * network is up, then shows progress on the root view's parent and starts an AuthTokenTask. On
 * success, onAuthToken stores the username, token and user JSON in shared preferences, marks
 * Norratia signed in at the auth center and pops this screen off the back stack. On failure,
 * onError shows an error dialog; both paths hide the progress.
 */
package com.norratia.android.ui.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.norratia.android.Norratia;
import com.norratia.android.SdkState;
import com.norratia.android.fonts.FontLoader;
import com.norratia.android.server.model.sdk.AuthTokenModel;
import com.norratia.android.server.model.sdk.StatusModel;
import com.norratia.android.ui.dialogs.ErrorDialogBuilder;
import com.norratia.android.ui.dialogs.NoConnectionDialog;
import com.norratia.android.ui.dialogs.UnclaimedVideosDialog;
import com.norratia.android.ui.task.AuthTokenTask;
import com.norratia.android.ui.util.TabBuilder;
import sdk.shared.res.util.ResourceLookup;

/**
 * Sign-in screen. Both fields are checked locally first, then at most one AuthTokenTask runs, and
 * it reports back through onAuthToken or onError.
 */
public final class SignInFragment extends Fragment implements AuthTokenTask.SignInListener {
    private View rootView;
    private EditText usernameField;
    private EditText passwordField;
    private Button signInButton;
    /**
     * Holds the latest task so that a new attempt, or destroying the view, can cancel it.
     */
    private AuthTokenTask signInTask;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(ResourceLookup.getIdentifier("layout", "z_norratia_fragment_sign_in"), container, false);
        TextView forgotPassword = (TextView) v.findViewById(ResourceLookup.getIdentifier("id", "forgotPassword"));
        // underline the link text
        forgotPassword.setPaintFlags(forgotPassword.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        forgotPassword.setTypeface(FontLoader.getTypeface(FontLoader.FontWeight.REGULAR));
        forgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                if (!ResourceLookup.isNetworkAvailable()) {
                    new NoConnectionDialog().show(getActivity().getFragmentManager(), null);
                    return;
                }
                // Opens the reset page under the server URL, and only when the network is
                // available.
                TabBuilder.showWebPage(getActivity(), SdkState.getServerUrl() + "/password/reset");
            }
        });
        rootView = v;
        TabBuilder.bindHeader(rootView, ResourceLookup.getString("norratiaSignIn"));
        usernameField = (EditText) rootView.findViewById(ResourceLookup.getIdentifier("id", "username"));
        passwordField = (EditText) rootView.findViewById(ResourceLookup.getIdentifier("id", "password"));
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME "done" action
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String username = usernameField.getText().toString();
                    String password = passwordField.getText().toString();
                    attemptSignIn(username, password);
                }
                // Every editor action is reported as handled, including those other than done.
                return true;
            }
        });
        signInButton = (Button) rootView.findViewById(ResourceLookup.getIdentifier("id", "signIn"));
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                String username = usernameField.getText().toString();
                String password = passwordField.getText().toString();
                attemptSignIn(username, password);
            }
        });
        return rootView;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // A task still running would otherwise report to a fragment whose view is gone.
        if (this.signInTask != null) {
            this.signInTask.cancel(true);
        }
    }

    public final void attemptSignIn(String username, String password) {
        // Both fields are checked before deciding, so each empty field gets its own error at once;
        // for example, an empty username with a filled password marks only the username.
        boolean valid = true;
        if (username.length() == 0) {
            this.usernameField.setError(ResourceLookup.getString("norratiaUsernameEnter"));
            valid = false;
        }
        if (password.length() == 0) {
            this.passwordField.setError(ResourceLookup.getString("norratiaPasswordEnter"));
            valid = false;
        }
        if (valid) {
            if (!ResourceLookup.isNetworkAvailable()) {
                new NoConnectionDialog().show(getActivity().getFragmentManager(), null);
                return;
            }
            // Shown before the task starts; both onAuthToken and onError hide it again on the same
            // parent.
            TabBuilder.showProgress((ViewGroup) this.rootView.getParent());
            // Cancels any earlier attempt, so repeated taps leave only the newest request to
            // report back.
            if (this.signInTask != null) {
                this.signInTask.cancel(true);
            }
            this.signInTask = new AuthTokenTask(this);
            this.signInTask.execute(username, password);
        }
    }

    @Override
    public final void onAuthToken(AuthTokenModel model) {
        TabBuilder.hideProgress((ViewGroup) this.rootView.getParent());
        String username = model.user.username;
        String auth_token = model.auth_token;
        boolean has_unclaimed_videos = model.has_unclaimed_videos;
        SharedPreferences prefs = Norratia.getSharedPreferences();
        // apply() writes the three keys together in one edit, without waiting for the disk write
        // to finish.
        prefs.edit().putString("NorratiaUsername", username).putString("NorratiaAuthToken", auth_token).putString("NorratiaUserModel", new com.google.gson.Gson().toJson(model.user)).apply();
        Norratia.getAuthCenter().setLoggedIn("Norratia", true);
        ResourceLookup.hideKeyboard(getActivity(), this.passwordField);
        // The sign-in screen leaves first, so the unclaimed videos dialog appears over the screen
        // beneath it.
        getActivity().getFragmentManager().popBackStack();
        if (has_unclaimed_videos) {
            UnclaimedVideosDialog dialog = new UnclaimedVideosDialog();
            dialog.show(getActivity().getFragmentManager(), null);
        }
    }

    @Override
    public final void onError(StatusModel model) {
        TabBuilder.hideProgress((ViewGroup) this.rootView.getParent());
        ResourceLookup.hideKeyboard(getActivity(), this.passwordField);
        Activity activity = getActivity();
        if (activity != null) {
            // The default message points to the connection; it is kept only when no status model
            // arrives.
            ErrorDialogBuilder builder = new ErrorDialogBuilder().setTitle(ResourceLookup.getString("norratiaSignInError")).setMessage(ResourceLookup.getString("norratiaCheckInternetConnection"));
            if (model != null) {
                // With a status model, the message is cleared and only the invalid-credentials
                // code sets a new one, so other codes show the title alone.
                builder.setMessage(null);
                if (StatusModel.ERROR_CODE_INVALID_CREDENTIALS.equals(model.status_code)) {
                    builder.setMessage(ResourceLookup.getString("norratiaInvalidUsernameOrPassword"));
                }
            }
            builder.show(getActivity().getFragmentManager(), "");
        }
    }
}
