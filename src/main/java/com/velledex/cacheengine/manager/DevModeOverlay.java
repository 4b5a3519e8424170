package com.velledex.cacheengine.manager;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * A small text overlay drawn over other apps in developer mode (engine state, bandwidth). It adds
 * itself to the window manager at the given gravity; the owner removes it.
 */
public class DevModeOverlay extends TextView {

    public DevModeOverlay(Context context, WindowManager windowManager, int gravity) {
        super(context);
        setTextColor(Color.WHITE);
        // Half-transparent black (alpha 0x80) keeps the text readable over any app.
        setBackgroundColor(0x80000000);
        setTextSize(10);
        // API 26 and later reject TYPE_PHONE for app overlays and need TYPE_APPLICATION_OVERLAY.
        // Not focusable or touchable, so keys and touches pass to the app below.
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = gravity;
        // Creating the view shows it; the owner must call removeView to take the window down.
        windowManager.addView(this, params);
    }
}
