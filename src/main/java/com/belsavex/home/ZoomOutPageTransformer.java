/*
 * ViewPager calls this for each page on every scroll step, and it hides pages more than one slide
 * away.
 */
package com.belsavex.home;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Shrinks and fades a slide as it leaves the centre. position is 0 for the centred slide, -1 and 1
 * for the slides just off screen.
 */
public class ZoomOutPageTransformer implements ViewPager.PageTransformer {

	private static final float MIN_SCALE = 0.85f;
	private static final float MIN_ALPHA = 0.5f;

	@Override
	public void transformPage(View view, float position) {
		if (position < -1 || position > 1) {
			view.setAlpha(0);
			return;
		}
		float scale = Math.max(MIN_SCALE, 1 - Math.abs(position));
		view.setScaleX(scale);
		view.setScaleY(scale);
		// Alpha rises linearly from MIN_ALPHA at MIN_SCALE to 1 at full size. At position 0.1 the
		// scale is 0.9 and the alpha is 0.5 + 0.05/0.15 × 0.5 ≈ 0.67.
		view.setAlpha(MIN_ALPHA + (scale - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));
	}
}
