package com.norratia.android.ui.views;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

/**
 * Ends the fade-out of the upload bar: once the fade is over the bar is hidden and its width set
 * back to 0, so the next upload starts from an empty bar.
 */
class NorratiaTabBar$3 implements Animation.AnimationListener {
	private NorratiaTabBar tabBar;

	NorratiaTabBar$3(NorratiaTabBar tabBar) {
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
