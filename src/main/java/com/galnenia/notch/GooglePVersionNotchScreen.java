/*
 * Reads and sets a window's display cutout through the DisplayCutout API of Android 28 and later.
 * hasNotch and getNotchSize look up the cutout in the decor view's current root insets, so they
 * find none until the view has insets. setCutoutMode switches the window between short-edge and
 * default cutout layout. setWindowInsetsListener passes the safe insets of each later inset
 * dispatch to a NotchScreenListener, or removes that forwarding when given null.
 */
package com.galnenia.notch;

import android.annotation.TargetApi;
import android.graphics.Rect;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

/**
 * Android P（API 28）以降のDisplayCutoutを使用したノッチ処理
 */
@TargetApi(28)
public class GooglePVersionNotchScreen implements INotchScreen {

    @Override
    public boolean hasNotch(Window window) {
        return getDisplayCutout(window) != null;
    }

    @Override
    public int[] getNotchSize(Window window) {
        DisplayCutout cutout = getDisplayCutout(window);
        // With no cutout, or a cutout without bounding rectangles, the result is all zeros rather
        // than null, so callers can always index four entries.
        if (cutout == null || cutout.getBoundingRects().isEmpty()) {
            return new int[] { 0,0,0,0 };
        }
        // Only the first bounding rectangle is reported, as edges rather than a size: a rectangle
        // from 400,0 to 680,80 gives {400, 0, 680, 80}.
        Rect rect = cutout.getBoundingRects().get(0);
        return new int[] { rect.left, rect.top, rect.right, rect.bottom };
    }

    @Override
    public void setCutoutMode(Window window, boolean flag) {
        WindowManager.LayoutParams params = window.getAttributes();
        // Short edges lets the window lay out into a cutout on the short edges; default leaves
        // placement to the system.
        params.layoutInDisplayCutoutMode = flag
                ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
        window.setAttributes(params);
    }

    @Override
    public void setWindowInsetsListener(Window window, final NotchScreenListener listener) {
        // Null clears any listener set before, so the decor view stops forwarding insets.
        if (listener == null) {
            window.getDecorView().setOnApplyWindowInsetsListener(null);
            return;
        }
        window.getDecorView().setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
                DisplayCutout cutout = insets.getDisplayCutout();
                if (cutout != null) {
                    // These are safe insets, the margins to keep clear, not the rectangle
                    // getNotchSize returns; a top cutout 80 high gives 0, 80, 0, 0.
                    listener.onApplyWindowInsets(cutout.getSafeInsetLeft(), cutout.getSafeInsetTop(), cutout.getSafeInsetRight(), cutout.getSafeInsetBottom());
                } else {
                    // Insets without a cutout still reach the listener, as zeros, so it can drop a
                    // margin it applied earlier.
                    listener.onApplyWindowInsets(0, 0, 0, 0);
                }
                // Handing the insets on to the view's own handling keeps its normal inset
                // behaviour, which setting a listener would otherwise replace.
                return view.onApplyWindowInsets(insets);
            }
        });
    }

    /**
     * ルートのInsetsに含まれるDisplayCutout（無い場合はnull）
     */
    private DisplayCutout getDisplayCutout(Window window) {
        // Root insets are null while the decor view is not attached, and then no cutout is
        // reported.
        WindowInsets insets = window.getDecorView().getRootWindowInsets();
        if (insets == null) {
            return null;
        }
        return insets.getDisplayCutout();
    }
}
