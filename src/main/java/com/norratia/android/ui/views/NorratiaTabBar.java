/*
 * Builds a fragment's tab bar and shows upload progress as a strip whose width tracks the upload.
 * For DEFAULT_MODE the constructor creates share, watch and profile tabs, and for WATCH_ONLY_MODE
 * it creates watch and profile tabs; it then adds their views to the items layout, wires each
 * click and selects the initial tab. Clicks pass through onTabClick to the NotificationListener
 * set with setTabBarListener. Upload callbacks for the current video to share drive updateProgress
 * and uploadFinished, which animate the strip width through onAnimationUpdate on the UI thread and
 * then fade and reset it; uploaderDone shows a result toast.
 */
package com.norratia.android.ui.views;

import sdk.core.common.app.BaseFragment;
import sdk.shared.res.util.ResourceLookup;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.norratia.android.UploadStatusListener;
import com.norratia.android.UploadObserver;
import com.norratia.android.Norratia;
import com.norratia.android.server.model.sdk.ShareModel;
import com.norratia.android.ui.NorratiaActivity;
import com.norratia.android.ui.util.NotificationListener;
import com.norratia.android.ui.util.TabBuilder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The bar is itself the list of tabs: a tab's list position is the index used for clicks,
 * selection and get(). The constructor registers with UploadObserver, and only cleanUp() removes
 * that registration.
 */
public class NorratiaTabBar extends ArrayList<NorratiaTab> implements ValueAnimator.AnimatorUpdateListener, UploadStatusListener {

    /**
     * The fragment is held weakly so the bar does not keep it alive. Each path that touches the
     * host activity checks it for null first and does nothing once it is gone.
     */
    WeakReference<BaseFragment> fragmentRef;
    RelativeLayout tabBarLayout;
    View progressView;
    /**
     * This is the animator currently driving the strip width. Each new progress or finish
     * animation cancels it before replacing it, so the old one stops before the new one takes
     * over.
     */
    ValueAnimator progressAnimator;
    private NotificationListener tabBarListener;

    public NorratiaTabBar(BaseFragment fragment, View topLevelView, int tabConfig, int initialSelectedIndex) {
        this.fragmentRef = new WeakReference<BaseFragment>(fragment);
        this.tabBarLayout = (RelativeLayout) topLevelView.findViewById(ResourceLookup.getIdentifier("id", "tabbar"));
        this.progressView = topLevelView.findViewById(ResourceLookup.getIdentifier("id", "tabbar_progress"));

        LinearLayout itemsLayout = (LinearLayout) tabBarLayout.findViewById(ResourceLookup.getIdentifier("id", "tabbar_items"));

        if (tabConfig == NorratiaActivity.DEFAULT_MODE) {
            add(0, new TabBuilder()
                    .setActivity(fragment.getHostActivity())
                    .setTabType(NorratiaTab.TabType.SHARE)
                    .setText(ResourceLookup.getString("norratiaShare").toUpperCase(Locale.ENGLISH))
                    .setPaddingDp(11)
                    .setRequiresInternet(false)
                    .setIndex(0)
                    .build());
            // The watch label takes the plural form chosen for a quantity of 1000.
            add(1, new TabBuilder()
                    .setActivity(fragment.getHostActivity())
                    .setTabType(NorratiaTab.TabType.WATCH)
                    .setText(ResourceLookup.getQuantityString("norratiaVideosSansCount", 1000, 1000L).toUpperCase(Locale.ENGLISH))
                    .setPaddingDp(11)
                    .setRequiresInternet(true)
                    .setIndex(1)
                    .build());
            add(2, new TabBuilder()
                    .setActivity(fragment.getHostActivity())
                    .setTabType(NorratiaTab.TabType.PROFILE)
                    .setText(ResourceLookup.getString("norratiaProfile").toUpperCase(Locale.ENGLISH))
                    .setPaddingDp(11)
                    .setRequiresInternet(true)
                    .setIndex(2)
                    .build());

        } else if (tabConfig == NorratiaActivity.WATCH_ONLY_MODE) {
            add(0, new TabBuilder()
                    .setActivity(fragment.getHostActivity())
                    .setTabType(NorratiaTab.TabType.WATCH)
                    .setText(ResourceLookup.getQuantityString("norratiaVideosSansCount", 1000, 1000L).toUpperCase(Locale.ENGLISH))
                    .setPaddingDp(11)
                    .setRequiresInternet(true)
                    .setIndex(0)
                    .build());
            add(1, new TabBuilder()
                    .setActivity(fragment.getHostActivity())
                    .setTabType(NorratiaTab.TabType.PROFILE)
                    .setText(ResourceLookup.getString("norratiaProfile").toUpperCase(Locale.ENGLISH))
                    .setPaddingDp(11)
                    .setRequiresInternet(true)
                    .setIndex(1)
                    .build());
        }

        int index = 0;
        for (final NorratiaTab item : this) {
            // The index is captured per iteration so each click listener reports its own list
            // position, which onTabClick passes to get.
            final int tabIndex = index++;
            item.getDisplayView().setOnClickListener(new View.OnClickListener() {
                @Override
				public void onClick(View v) {
                    NorratiaTabBar.this.onTabClick(tabIndex);
                }
            });
            itemsLayout.addView(item.getDisplayView());
            // Each tab starts deselected. item.getIndex() matches the list position because each
            // builder was given the same index it was added at.
            deselectTabView(item.getIndex());
        }
        // initialSelectedIndex must be a valid position in the list built above, otherwise get
        // throws; when tabConfig matches neither mode, no position is valid.
        selectTabView(initialSelectedIndex);

        UploadObserver.register(this);
    }

    /**
     * Stops upload callbacks first, then any running width animation and fade, then empties the
     * list. After this, no tab remains for get, selectTab or onTabClick to index.
     */
    public void cleanUp() {
        UploadObserver.unregister(this);
        progressView.clearAnimation();
        if (progressAnimator != null) {
            progressAnimator.cancel();
        }
        clear();
        trimToSize();
    }

    /**
     * Walks every position so that only selectedIndex ends up selected. An index outside
     * 0..size()-1 leaves every tab deselected.
     */
    public void selectTab(int selectedIndex) {
        for (int i = 0; i < size(); i++) {
            if (i == selectedIndex) {
                selectTabView(i);
            } else {
                deselectTabView(i);
            }
        }
    }

    private void selectTabView(int tabIndex) {
        get(tabIndex).getDisplayView().setSelected(true);
    }

    private void deselectTabView(int tabIndex) {
        get(tabIndex).getDisplayView().setSelected(false);
    }

    public void hide() {
        tabBarLayout.setVisibility(View.GONE);
    }

    public void show() {
        tabBarLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The keyboard is hidden only while the fragment is reachable, but the listener is notified
     * either way.
     */
    protected final void onTabClick(int tabIndex) {
        NorratiaTab tabItem = get(tabIndex);

        BaseFragment fragment = fragmentRef.get();
        if (fragment != null)
        	ResourceLookup.hideKeyboard(fragment.getHostActivity().getApplicationContext(), tabItem.getDisplayView());
        notifyTabSelected(tabItem);
    }

    private synchronized void notifyTabSelected(NorratiaTab tabItem) {
        if (tabBarListener != null) {
            tabBarListener.onTabSelected(tabItem);
        }
    }

    public void setTabBarListener(NotificationListener tabBarListener) {
        this.tabBarListener = tabBarListener;
    }

	/**
	 * Animates the strip from its current width to the same fraction of the bar width over one
	 * second. For example, a 400 px bar and progress 0.25 give a target of 100 px. The width
	 * itself changes in onAnimationUpdate.
	 */
	public void updateProgress(final float progress) {
		BaseFragment fragment = fragmentRef.get();

		if(fragment != null) {
			fragment.getHostActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						progressView.setAlpha(1.0f);

						ValueAnimator animator;
						int[] values = new int[] { progressView.getLayoutParams().width, (int)(tabBarLayout.getWidth() * progress) };
						if (progressAnimator != null) {
							// If the previous animator came from uploadFinished, its listener
							// starts the fade-out at this point.
							progressAnimator.cancel();
						}
						progressAnimator = ValueAnimator.ofInt(values);
						animator = progressAnimator;
						progressAnimator.setDuration(1000);
			            animator.setInterpolator(new LinearInterpolator());
			            animator.addUpdateListener(NorratiaTabBar.this);
			            animator.start();
					} catch(Throwable ex) {
						ex.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * Events for any video other than Norratia's current video to share are ignored. The
	 * "uploading" toast appears only when code is 0.
	 */
	@Override
	public void uploadStarted(String videoToShareId, final int code) {
		com.norratia.android.core.LocalVideo videoToShare = Norratia.getVideoToShare();
		if(videoToShare == null || !videoToShare.localId.equals(videoToShareId))
			return;

		// The strip animates back from whatever width a previous upload left down to 0.
		updateProgress(0.0f);

		BaseFragment fragment = fragmentRef.get();
		if(fragment != null) {
			fragment.getHostActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {

					try {
						if(code == 0) {
							BaseFragment fragment = fragmentRef.get();
							if(fragment != null) {
								final Toast toast = Toast.makeText(fragment.getHostActivity(), ResourceLookup.getString("norratiaUploading"), Toast.LENGTH_SHORT);
								toast.show();

								// The Handler is created inside the UI-thread runnable, so it
								// posts to the main looper. It cancels the toast after one second,
								// before LENGTH_SHORT would end it.
								Handler handler = new Handler();
								handler.postDelayed(new Runnable() { public void run() { toast.cancel(); } }, 1000);
							}
						}
					} catch(Throwable ex) {
						ex.printStackTrace();
					}
				}
			});
		}
	}

	@Override
	public void videoUploadStarted(final String videoToShareId) {

	}

	@Override
	public void uploadProgressed(String videoToShareId, final float progress) {
		// Uses the same filter as uploadStarted: progress for any other video leaves the strip
		// alone.
		com.norratia.android.core.LocalVideo videoToShare = Norratia.getVideoToShare();
		if(videoToShare == null || !videoToShare.localId.equals(videoToShareId))
			return;

		updateProgress(progress);
	}

	@Override
	public void videoUploadFinished(final String videoToShareId) {

	}

	@Override
	public void uploadFinished(String videoToShareId) {
		com.norratia.android.core.LocalVideo videoToShare = Norratia.getVideoToShare();
		if(videoToShare == null || !videoToShare.localId.equals(videoToShareId))
			return;

		BaseFragment fragment = fragmentRef.get();

		if(fragment != null) {
	    	fragment.getHostActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try {
						ValueAnimator animator;
						// The target is the full bar width.
						int[] values = new int[] { progressView.getLayoutParams().width, tabBarLayout.getWidth() };
						if (progressAnimator != null) {
							progressAnimator.cancel();
						}
						progressAnimator = ValueAnimator.ofInt(values);
						animator = progressAnimator;
						progressAnimator.setDuration(1000);
			            animator.setInterpolator(new LinearInterpolator());
			            animator.addUpdateListener(NorratiaTabBar.this);

						// This later setDuration replaces the 1000 ms set above, so the strip
						// reaches full width in 200 ms.
						animator.setDuration(200);
			            // Whether the grow animation ends normally or is cancelled by a newer one,
			            // the strip fades out over one second. ProgressFadeEndListener then hides
			            // it and zeroes its width.
			            animator.addListener(new Animator.AnimatorListener() {
							@Override
							public void onAnimationCancel(Animator animation) {
								View progressViewRef = progressView;
								AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
								anim.setDuration(1000);
								anim.setInterpolator(new DecelerateInterpolator());
								anim.setAnimationListener(new ProgressFadeEndListener(NorratiaTabBar.this));

								// Clearing first replaces any fade already running.
								// ValueAnimator.cancel calls onAnimationEnd after
								// onAnimationCancel, and both start a fade.
								progressViewRef.clearAnimation();
								progressViewRef.startAnimation(anim);
							}

							@Override
							public void onAnimationEnd(Animator animation) {
								View progressViewRef = progressView;
								AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
								anim.setDuration(1000);
								anim.setInterpolator(new DecelerateInterpolator());
								anim.setAnimationListener(new ProgressFadeEndListener(NorratiaTabBar.this));

								progressViewRef.clearAnimation();
								progressViewRef.startAnimation(anim);
							}

							@Override
							public void onAnimationRepeat(Animator animation) {
							}

							@Override
							public void onAnimationStart(Animator animation) {
							}
						});

			            animator.start();
					} catch(Throwable ex) {
						ex.printStackTrace();
					}
				}
			});
		}
	}

	@Override
	public void uploaderDone(final String videoToShareId, final boolean success) {
		// Unlike the other upload callbacks, this one checks no video id, so a toast appears for
		// any finished upload.
		BaseFragment fragment = fragmentRef.get();
		if(fragment != null) {
	    	fragment.getHostActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try {
						// The fragment is read again inside the runnable because it may be
						// collected between posting and running.
						BaseFragment fragment = fragmentRef.get();
						if(fragment == null)
							return;

						Toast toast = null;
						if(success) {
							toast = Toast.makeText(fragment.getHostActivity(), ResourceLookup.getString("norratiaUploadFinished"), Toast.LENGTH_SHORT);
						} else {
							toast = Toast.makeText(fragment.getHostActivity(), ResourceLookup.getString("norratiaUploadFailed"), Toast.LENGTH_SHORT);
						}
						final Toast toastFinal = toast;
						toast.show();

						Handler handler = new Handler();
						handler.postDelayed(new Runnable() { public void run() { toastFinal.cancel(); } }, 1000);
					} catch(Throwable ex) {
						ex.printStackTrace();
					}
				}
			});
		}
	}

	@Override
	public void onAnimationUpdate(ValueAnimator updatedAnimation) {
		// The value is read on the animator's thread and handed to the UI thread. Since the
		// animators are built with ValueAnimator.ofInt, the cast to Integer holds.
		final int width = (Integer)updatedAnimation.getAnimatedValue();

		BaseFragment fragment = fragmentRef.get();
		if(fragment != null) {
	    	fragment.getHostActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						View progressViewRef = progressView;
						ViewGroup.LayoutParams params = progressViewRef.getLayoutParams();
						// Visibility is set on every frame because ProgressFadeEndListener leaves
						// the strip invisible after the previous upload.
						progressViewRef.setVisibility(View.VISIBLE);
						params.width = width;
						progressViewRef.setLayoutParams(params);
					} catch(Throwable ex) {
						ex.printStackTrace();
					}
				}
			});
		}
	}

	// Sets the progress bar width at once, clamped to [0, 1], without animating.
	void setProgressImmediately(float progress) {
		// For example, 1.5 becomes 1.0 and -0.2 becomes 0.0 before ProgressWidthSetter scales the
		// value by the bar width.
		float clamped = progress;
		if (clamped < 0.0f) {
			clamped = 0.0f;
		}
		if (clamped > 1.0f) {
			clamped = 1.0f;
		}
		BaseFragment fragment = fragmentRef.get();
		if (fragment != null) {
			fragment.getHostActivity().runOnUiThread(new ProgressWidthSetter(this, clamped));
		}
	}

	@Override
	public void receivedVideoId(String videoToShareId, String videoId) {

	}

	public void convertedVoice() {

	}

	@Override
	public void voiceUploadStarted(String videoToShareId) {

	}

	@Override
	public void voiceUploadFinished(String videoToShareId) {

	}

	@Override
	public void shareTo(List<ShareModel> shares, String localId, String videoId) {

	}

	/**
	 * Ends the fade-out of the upload bar: once the fade is over the bar is hidden and its width set
	 * back to 0, so the next upload starts from an empty bar.
	 */
	private static final class ProgressFadeEndListener implements Animation.AnimationListener {
		/**
		 * A strong reference to the bar, kept until the fade ends.
		 */
		private NorratiaTabBar tabBar;

		ProgressFadeEndListener(NorratiaTabBar tabBar) {
			this.tabBar = tabBar;
		}

		public void onAnimationStart(Animation animation) {
		}

		public void onAnimationEnd(Animation animation)
		{
			try {
				View progressViewRef = this.tabBar.progressView;
				ViewGroup.LayoutParams params = progressViewRef.getLayoutParams();
				progressViewRef.setVisibility(View.INVISIBLE);
				params.width = 0;
				progressViewRef.setLayoutParams(params);
			} catch(Throwable ex) {
				ex.printStackTrace();
			}
		}

		public void onAnimationRepeat(Animation animation) {
		}
	}

	/**
	 * A runnable posted by setProgressImmediately that makes the strip visible and sets its width
	 * to the bar width times progress, with no animation. For example, a 400 px bar and progress
	 * 0.5 give 200 px.
	 */
	private static final class ProgressWidthSetter implements Runnable {
		private float progress;
		private NorratiaTabBar tabBar;

		ProgressWidthSetter(NorratiaTabBar tabBar, float progress) {
			this.tabBar = tabBar;
			this.progress = progress;
		}

		public void run()
		{
			try {
				View progressViewRef = this.tabBar.progressView;
				ViewGroup.LayoutParams params = progressViewRef.getLayoutParams();
				progressViewRef.setVisibility(View.VISIBLE);
				params.width = (int)(this.tabBar.tabBarLayout.getWidth() * this.progress);
				progressViewRef.setLayoutParams(params);
			} catch(Throwable ex) {
				ex.printStackTrace();
			}
		}
	}
}
