/*
 * Helpers for Android activities. getThemeColor resolves a color resource, using the theme-aware
 * call from API 23 on and the older call before that. setupActionBar installs the layout's toolbar
 * as the action bar unless the activity already has one. It colors the toolbar through
 * getThemeColor with a null theme, then turns on the up and home display options.
 */
package app.util;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.view.View;
import android.widget.Toolbar;

import com.belrivio.core.android.R;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

/** Utilities for resource colors and the activity action bar. */
public final class ActivityViewKt {

    public static final int getThemeColor(@NotNull Context context,
                                           int resId,
                                           Resources.Theme theme) {
        Intrinsics.checkNotNullParameter(context, "$this$nimGetColor");
        Resources resources = context.getResources();
        // getColor(int, Theme) exists only from API 23, so older versions ignore the theme and use
        // the single-argument call.
        if (Build.VERSION.SDK_INT >= 23) {
            return resources.getColor(resId, theme);
        } else {
            return resources.getColor(resId);
        }
    }

    /** Calls getThemeColor, using a null theme when bit 2 of the mask is set. */
    public static int getThemeColor$default(Context context, int resId, Resources.Theme theme, int mask, Object marker) {
        return getThemeColor(context, resId, (mask & 2) != 0 ? null : theme);
    }

    public static final void setupActionBar(@NotNull Activity ctx) {
        Intrinsics.checkNotNullParameter(ctx, "$this$nimSetActionBar");
        Toolbar toolbar = (Toolbar)ctx.findViewById(R.id.toolbar);
        // If the layout has no view with that toolbar id, there is nothing to set up.
        if (toolbar == null) {
            return;
        }
        // When an action bar already exists, the toolbar is hidden and never attached, so only one
        // bar shows.
        if (ctx.getActionBar() != null) {
            toolbar.setVisibility(View.GONE);
            return;
        }
        toolbar.setBackgroundColor(
                getThemeColor(ctx, R.color.primary_dark, null));
        toolbar.setTitleTextColor(
                getThemeColor(ctx, R.color.white, null));
        ctx.setActionBar(toolbar);
        // getActionBar is read again after setActionBar so that it returns the bar backed by the
        // toolbar. Each read is null-checked before use.
        ActionBar actionBar = ctx.getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        ActionBar actionBar2 = ctx.getActionBar();
        if (actionBar2 != null) {
            actionBar2.setDisplayShowHomeEnabled(true);
        }
    }
}
