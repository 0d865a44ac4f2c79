/*
 * Looks up a drawable's resource id by name in the host app's package and loads it; getIdentifier
 * returns 0 for an unknown name, and that case becomes a null result.
 */
package com.ralterex.android.sdk.selfmedia.view;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Finds the SDK's drawables by name, in the resources merged into the host app.
 */
public final class DrawableUtil {

    private DrawableUtil() {
    }

    /** The drawable, or null when there is none of that name. */
    public static Drawable getDrawable(String name, Context context) {
        int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        return id == 0 ? null : context.getResources().getDrawable(id);
    }
}
