package com.norratia.android.ui.views;

import android.view.View;
import android.view.ViewGroup;

/**
 * Sets the width once, with no animation. A running progressAnimator is not cancelled, so its next
 * frame overrides this width.
 */
class NorratiaTabBar$4 implements Runnable {
	private float progress;
	private NorratiaTabBar tabBar;

	NorratiaTabBar$4(NorratiaTabBar tabBar, float progress) {
		this.tabBar = tabBar;
		this.progress = progress;
	}

	public void run()
	{
		try {
			View progressViewRef = this.tabBar.progressView;
			ViewGroup.LayoutParams params = progressViewRef.getLayoutParams();
			progressViewRef.setVisibility(View.VISIBLE);
			// Example: bar width 720 and progress 0.5 give 360 px. Before layout the width is 0,
			// so the result is 0.
			params.width = (int)(this.tabBar.tabBarLayout.getWidth() * this.progress);
			progressViewRef.setLayoutParams(params);
		} catch(Throwable ex) {
			ex.printStackTrace();
		}
	}
}
