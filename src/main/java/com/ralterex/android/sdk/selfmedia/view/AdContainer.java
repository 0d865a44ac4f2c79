/*
 * FrameLayout that forwards every window-focus change to the ForegroundListener given at
 * construction, passing true when focus is gained and false when it is lost; the listener runs
 * after the superclass has handled the change.
 */
package com.ralterex.android.sdk.selfmedia.view;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The rewarded video's root view; it tells its listener when the window gains or loses focus.
 */
public class AdContainer extends FrameLayout {

    public interface ForegroundListener {
        void onForegroundChanged(boolean isForeground);
    }

    private final ForegroundListener listener;

    public AdContainer(Context context, ForegroundListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        listener.onForegroundChanged(hasWindowFocus);
    }
}
