/*
 * Records the coordinates of every touch event before normal WebView handling, so after a tap the
 * stored point is that of its last event.
 */
package com.ralterex.android.sdk.self.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * The ad's WebView; it keeps where it was last touched, for the click report.
 */
public class ClickTrackingView extends WebView {

	private final float[] clickPosition = new float[2];

	public ClickTrackingView(Context context) {
		super(context);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		clickPosition[0] = event.getX();
		clickPosition[1] = event.getY();
		return super.onTouchEvent(event);
	}

	/** {x, y} of the last touch, in pixels of this view. */
	public float[] getClickPosition() {
		// Returns the same array on each call, and later touches overwrite it, so copy the values
		// to keep them.
		return clickPosition;
	}
}
