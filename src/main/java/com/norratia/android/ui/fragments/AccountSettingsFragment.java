/*
 * Builds a settings screen with one row per linked account, plus a voice overlay switch and
 * entries for editing the profile and opening the legal pages. onCreateView fills the accounts
 * list, then inflates one row per entry and keeps that row's icon, name, username and button views
 * in four lists at the same index. refreshAccount redraws one row from its ShareChannel, and auth
 * callbacks find the row by account id and redraw it on the UI thread. Signing out goes through
 * SignOutDialogFragment, which reaches back into this fragment through its target fragment and a
 * row index. The auth listener is held from onCreateView to onDestroy, and the voice overlay
 * listener from onStart to onStop.
 */
package com.norratia.android.ui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import sdk.core.common.app.BaseFragment;
import sdk.shared.res.util.ResourceLookup;
import com.norratia.android.AuthListener;
import com.norratia.android.Norratia;
import com.norratia.android.SdkState;
import com.norratia.android.VoiceOverlayManager;
import com.norratia.android.share.AuthStore;
import com.norratia.android.share.ShareChannel;
import com.norratia.android.ui.dialogs.NoConnectionDialog;
import com.norratia.android.ui.util.TabBuilder;
import com.norratia.android.ui.playback.FilterTouchListener;

import java.util.LinkedList;
import java.util.List;

/**
 * Settings screen with one row per linked account. The Norratia account comes first, followed by
 * each network that was authorized when the view was built. Rows are updated on auth changes and
 * the voice overlay block on overlay changes.
 */
public final class AccountSettingsFragment extends BaseFragment
		implements AuthListener, VoiceOverlayManager.VoiceOverlayListener {
	/**
	 * Inflated screen root. Row refreshes use it to find views, and its parent is the container
	 * that the progress indicator is shown on and hidden from.
	 */
	private View rootView;

	/**
	 * Index i in this list and in each of the four view lists below refers to the same row, so all
	 * five must be added to in the same order.
	 */
	private List<ShareChannel> accounts = new LinkedList<ShareChannel>();
	private List<ImageView> iconViews = new LinkedList<ImageView>();
	private List<TextView> networkNameViews = new LinkedList<TextView>();
	private List<TextView> usernameViews = new LinkedList<TextView>();
	private List<ToggleButton> signOutButtons = new LinkedList<ToggleButton>();

	private TextView voiceStatusText;
	private ToggleButton voiceToggleButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Registered here and removed only in onDestroy, so auth changes reach this fragment for
		// as long as it exists.
		Norratia.getAuthCenter().addListener(this);

		// The lists are fields, so a second onCreateView would otherwise add new rows after the
		// rows of the discarded view.
		accounts.clear();
		iconViews.clear();
		networkNameViews.clear();
		usernameViews.clear();
		signOutButtons.clear();
		rootView = inflater.inflate(ResourceLookup
				.getIdentifier("layout", "z_norratia_fragment_profile_settings"),
				container, false);

		// The Norratia channel always sits at index 0. Networks not authorized now get no row, so
		// later auth changes for them are ignored through indexOfAccount.
		accounts.add(AuthStore.getChannel(AuthStore.AuthSource.NORRATIA));
		// Networks are checked only once, here. A network that signs in later gets no row until
		// the view is built again.
		int[] networkIds = SdkState.getNetworkIds();
		for(int i=0; i<networkIds.length; i++) {
			ShareChannel account = AuthStore.channelFor(networkIds[i]);
			if(account.isLoggedIn()) {
				accounts.add(account);
			}
		}

		LinearLayout linearLayout =
				(LinearLayout) rootView.findViewById(
						ResourceLookup.getIdentifier("id", "settings_items"));
		// There is always at least one row, the Norratia channel added above, so the container has
		// a last child to hide below.
		for(int i=0; i<accounts.size(); i++) {
			// With attachToRoot true, inflate returns the container rather than the new row.
			// findViewById on it would find the first matching view, which is why the ids are
			// cleared after each lookup.
			View mergeView = inflater.inflate(ResourceLookup
					.getIdentifier("layout", "z_norratia_merge_platform"),
					linearLayout, true/* attach, don't need to add */);
			ImageView imageView = (ImageView)
					mergeView.findViewById(ResourceLookup.getIdentifier("id", "icon"));
			TextView networkNameView = (TextView)
					mergeView.findViewById(ResourceLookup.getIdentifier("id", "network_name"));
			TextView usernameView = (TextView)
					mergeView.findViewById(ResourceLookup.getIdentifier("id", "username"));
			ToggleButton signOutButton = (ToggleButton)
					mergeView.findViewById(ResourceLookup.getIdentifier("id", "sign_out"));
			// clear the ids so the next lookup finds the newly added views
			imageView.setId(View.NO_ID);
			networkNameView.setId(View.NO_ID);
			usernameView.setId(View.NO_ID);
			signOutButton.setId(View.NO_ID);
			iconViews.add(imageView);
			networkNameViews.add(networkNameView);
			usernameViews.add(usernameView);
			signOutButtons.add(signOutButton);
		}
		// hide the last child
		linearLayout.getChildAt(linearLayout.getChildCount()-1)
				.setVisibility(View.GONE);

		// Runs only after all four view lists are filled, because refreshAccount reads each of
		// them by the row index.
		refreshAccounts();

		voiceStatusText = (TextView)
				rootView.findViewById(ResourceLookup
						.getIdentifier("id", "voice_overlay_status_text"));
		voiceToggleButton = (ToggleButton)
				rootView.findViewById(ResourceLookup
						.getIdentifier("id", "voice_overlay_button"));
		// On an unsupported device only an information dialog is shown. Enabling asks for
		// confirmation first, while disabling applies at once. Both paths store the setting and
		// then sync the overlay. The on-screen status is redrawn by refreshVoiceOverlay, not here.
		voiceToggleButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!SdkState.isVoiceOverlaySupported()) {
					AlertDialog.Builder alert;
					alert = new AlertDialog.Builder(getHostActivity())
							.setTitle(ResourceLookup.getIdentifier("string", "norratiaVoiceOverlayDisabled"))
							.setMessage(ResourceLookup.getIdentifier("string", "norratiaVoiceOverlayDisabledDevice"))
							.setNeutralButton(ResourceLookup.getIdentifier("string", "norratiaOk"), null);
					alert.create().show();
					return;
				}

				// The toggle's checked state is not read; the next state is always the opposite of
				// the stored setting.
				boolean enable = !SdkState.isVoiceOverlayEnabled();

				if(enable) {
					int title = ResourceLookup.getIdentifier("string", "norratiaEnableVoiceOverlay");
					int message = ResourceLookup.getIdentifier("string", "norratiaVoiceOverlayEnabledFuture");
					new AlertDialog.Builder(getHostActivity())
							.setTitle(title)
							.setMessage(message)
							.setNegativeButton(ResourceLookup.getIdentifier("string", "norratiaNotNow"), null)
							.setPositiveButton(ResourceLookup.getIdentifier("string", "norratiaEnable"),
									new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									SdkState.setVoiceOverlayEnabled(true);
									VoiceOverlayManager.syncVoiceOverlay();
								}
							})
							.create().show();
				}
				else {
					SdkState.setVoiceOverlayEnabled(false);
					VoiceOverlayManager.syncVoiceOverlay();
				}
			}
		});
		refreshVoiceOverlay();

		TabBuilder.bindHeader(rootView, ResourceLookup.getString("norratiaSettings"));

		LinearLayout editProfileLayout = (LinearLayout) rootView.findViewById(
				ResourceLookup.getIdentifier("id", "editProfileLayout"));
		editProfileLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				EditProfileFragment profile = new EditProfileFragment();
				TabBuilder.showFragment(getHostActivity(), profile);
			}
		});
		editProfileLayout.setOnTouchListener(new FilterTouchListener());

		LinearLayout termsOfServiceLayout = (LinearLayout) rootView.findViewById(
				ResourceLookup.getIdentifier("id", "termsOfServiceLayout"));
		termsOfServiceLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a network the web page is not opened, and a NoConnectionDialog is shown
				// instead.
				if(!ResourceLookup.isNetworkAvailable()) {
					new NoConnectionDialog().show(getHostActivity().getFragmentManager(), null);
					return;
				}

				TabBuilder.showWebPage(getHostActivity(), "https://www.videoshare.example/app/v2/legal/tos/");
			}
		});
		termsOfServiceLayout.setOnTouchListener(new FilterTouchListener());

		LinearLayout privacyPolicyLayout = (LinearLayout) rootView.findViewById(
				ResourceLookup.getIdentifier("id", "privacyPolicyLayout"));
		privacyPolicyLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!ResourceLookup.isNetworkAvailable()) {
					new NoConnectionDialog().show(getHostActivity().getFragmentManager(), null);
					return;
				}

				TabBuilder.showWebPage(getHostActivity(), "https://www.videoshare.example/app/v2/legal/privacy/");
			}
		});
		privacyPolicyLayout.setOnTouchListener(new FilterTouchListener());

		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Overlay changes are only received while the fragment is started, so they update the
		// screen only while it is visible.
		VoiceOverlayManager.addListener(this);
	}

	@Override
	public void onStop() {
		super.onStop();

		VoiceOverlayManager.removeListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		Norratia.getAuthCenter().removeListener(this);
	}

	/**
	 * Redraws every account row and the voice overlay block from current state, without rebuilding
	 * the rows.
	 */
	public void reload() {
		refreshAccounts();
		refreshVoiceOverlay();
	}

	private void refreshAccounts() {
		for(int i=0; i<accounts.size(); i++) {
			refreshAccount(i);
		}
	}
	
	/**
	 * Sets a row's label, icon and background, then branches on the sign-in state for the username
	 * text, button text and button action, and the icon tint. Each call replaces the button's
	 * click listener, so the button always acts on the state from the latest refresh.
	 */
	private void refreshAccount(final int index) {
		final String accountId = accounts.get(index).getDisplayName();
		final boolean loggedIn = accounts.get(index).isLoggedIn();
		final ViewGroup parent;

		networkNameViews.get(index).setText(accounts.get(index).getLabel());
		iconViews.get(index).setImageResource(accounts.get(index).getSmallIconResId(loggedIn));
		iconViews.get(index).setBackgroundResource(
				ResourceLookup.getIdentifier("drawable", "norratia_solid_button"));

		// A row that is now signed out also hides the progress indicator that the sign-out dialog
		// showed on the same parent.
		if(!loggedIn) {
			parent = (ViewGroup) rootView.getParent();
			TabBuilder.hideProgress(parent);
			usernameViews.get(index).setText(ResourceLookup.getString("norratiaNoAccountLinked"));
			signOutButtons.get(index).setChecked(true);
			signOutButtons.get(index).setText(ResourceLookup.getString("norratiaSignIn"));
			// The listener captures the row index, so it looks up the account again when clicked.
			signOutButtons.get(index).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(!ResourceLookup.isNetworkAvailable()) {
						new NoConnectionDialog().show(getHostActivity().getFragmentManager(), null);
						return;
					}

					ShareChannel account = accounts.get(index);

					account.login(getHostActivity());
				}
			});
			// mutate() gives this view its own drawable state, so the tint does not change other
			// views that share the same background drawable.
			iconViews.get(index).getBackground().mutate().setColorFilter(
					ResourceLookup.getColor("norratiaButtonInactive"), PorterDuff.Mode.MULTIPLY);
		}
		else {
			signOutButtons.get(index).setChecked(false);
			signOutButtons.get(index).setText(ResourceLookup.getString("norratiaSignOut"));
			// The row index goes into the dialog's arguments and the fragment is set as its
			// target. This way a dialog rebuilt by the framework can still find the account.
			signOutButtons.get(index).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					SignOutDialogFragment dialogFragment = 
							new SignOutDialogFragment();
					Bundle args = new Bundle();
					args.putInt("index", index);
					dialogFragment.setArguments(args);
					dialogFragment.setTargetFragment(AccountSettingsFragment.this, 0);
					dialogFragment.show(getHostActivity().getFragmentManager(), null);
				}
			});
			refreshUsername(index);
			iconViews.get(index).getBackground().mutate().setColorFilter(
					ResourceLookup.getColor("norratiaButtonActive"), PorterDuff.Mode.MULTIPLY);
		}

		// Only the row whose id is "Norratia" controls the edit-profile entry and its divider. Both
		// are visible only while that account is signed in.
		if("Norratia".equals(accountId)) {
			int editProfileVisibility = loggedIn ? View.VISIBLE : View.GONE;
			rootView.findViewById(ResourceLookup.getIdentifier("id", "editProfileLayout"))
					.setVisibility(editProfileVisibility);
			rootView.findViewById(ResourceLookup.getIdentifier("id", "firstDivider"))
					.setVisibility(editProfileVisibility);
		}
	}

	private void refreshUsername(int index) {
		usernameViews.get(index).setText(accounts.get(index).getUsername());
	}
	
	/**
	 * The whole block is hidden when the device does not support the overlay. Otherwise the status
	 * text follows the stored setting.
	 */
	private void refreshVoiceOverlay() {
		LinearLayout linearLayout =
				(LinearLayout) rootView.findViewById(ResourceLookup
						.getIdentifier("id", "voice_overlay_container"));
		if(!SdkState.isVoiceOverlaySupported()) {
			linearLayout.setVisibility(View.GONE);
			return;
		}

		linearLayout.setVisibility(View.VISIBLE);
		// The toggle is shown unchecked while the overlay is on and checked while it is off, with
		// the button text naming the action it would take.
		if(SdkState.isVoiceOverlayEnabled()) {
			voiceStatusText.setText(ResourceLookup.getIdentifier("string", "norratiaOn"));
			voiceToggleButton.setChecked(false);
			voiceToggleButton.setText(ResourceLookup.getIdentifier("string", "norratiaDisable"));
		}
		else {
			voiceStatusText.setText(ResourceLookup.getIdentifier("string", "norratiaOff"));
			if(SdkState.isVoiceOverlaySupported()) {
				voiceToggleButton.setChecked(true);
			}
			else {
				voiceToggleButton.setChecked(false);
			}
			voiceToggleButton.setText(ResourceLookup.getIdentifier("string", "norratiaEnable"));
		}
	}

	@Override
	public void onVoiceOverlayChanged() {
		refreshVoiceOverlay();
	}

	@Override
	public void onAuthChange(String accountId, boolean loggedIn) {
		// Ids with no row are dropped. The row redraw is posted to the UI thread, because Android
		// views may only be changed there.
		int index = indexOfAccount(accountId);
		if(index < 0) {
			return;
		}

		final int indexFinal = index;
		getHostActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				refreshAccount(indexFinal);
			}
		});
	}

	@Override
	public void onUsernameUpdate(String accountId) {
		int index = indexOfAccount(accountId);
		if(index < 0) {
			return;
		}

		final int indexFinal = index;
		getHostActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				refreshUsername(indexFinal);
			}
		});
	}

	/**
	 * Matches on getDisplayName and returns the first matching row, or -1 when no row matches. For
	 * example, "Norratia" gives 0, since that channel is always added first.
	 */
	private int indexOfAccount(String accountId) {
		for(int i=0; i<accounts.size(); i++) {
			if(accounts.get(i).getDisplayName().equals(accountId)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Public, static and with the empty constructor, so the framework can create it again after a
	 * re-creation. Its target is the settings screen, whose row index its arguments hold; it reads
	 * the account and rootView from there.
	 */
	public static final class SignOutDialogFragment extends DialogFragment {
		/**
		 * Reads the account from the target fragment's list using the "index" argument. This
		 * assumes the target's rows are built and the index is still in range.
		 */
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final AccountSettingsFragment settings = (AccountSettingsFragment) getTargetFragment();
			final ShareChannel account = settings.accounts.get(getArguments().getInt("index"));
			String networkName;
			String title;
			String message;
			AlertDialog.Builder builder;
		    
		    networkName = account.getDisplayName();
		    // The resource name is built from the account id. For example, id "Norratia" gives
		    // "norratiaConfirmNorratiaSignOut", so every id needs a matching string.
		    title = ResourceLookup.getString("norratiaConfirm" + networkName + "SignOut");
		    message = ResourceLookup.getString("norratiaAreYouSure");

		    builder = new AlertDialog.Builder(getActivity());
		    builder
		    .setPositiveButton(ResourceLookup.getString("norratiaSignOut"),
		    		new DialogInterface.OnClickListener() {
		    			// Shows progress on the settings screen's parent before logging out.
		    			// refreshAccount hides it again once the row is redrawn as signed out.
		    			public void onClick(DialogInterface dialog, int which) {
		    				ViewGroup parent;
		    				parent = (ViewGroup) settings.rootView.getParent();
		    				TabBuilder.showProgress(parent);
		    				account.logout();
		    			}
		    		}
		    )
		    .setNegativeButton(android.R.string.cancel,
		    		new DialogInterface.OnClickListener() {
		    			// Cancelling reports the account to the auth center as still signed in.
		    			public void onClick(DialogInterface dialog, int which) {
		    				Norratia.getAuthCenter().setLoggedIn(account.getDisplayName(), true);
		    			}
		    		}
		    )
		    .setTitle(title)
		    .setMessage(message);
		    return builder.create();
		}
	}
}
