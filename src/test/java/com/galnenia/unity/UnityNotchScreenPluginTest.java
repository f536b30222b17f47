package com.galnenia.unity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Looper;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.galnenia.celes2.MyUnityPlayerActivity;
import com.galnenia.notch.NotchScreen;
import com.galnenia.notch.NotchScreenListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Checks the notch plug-in against the launched activity's window. Cutout insets dispatched
 * through the decor view reach the listener until destroy, setCutoutMode changes the window's
 * layout mode once the main looper runs, and NotchScreen reports no notch for a window without a
 * cutout.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityNotchScreenPluginTest {
    private final List<String> insets = new ArrayList<>();
    private Window window;

    @Before
    public void setUp() {
        window = Robolectric.setupActivity(MyUnityPlayerActivity.class).getWindow();
    }

    private void dispatchCutout() {
        // Safe insets of 0, 80, 0, 0 and one bounding rectangle on the top edge, from 400 to 680
        // across and 80 high; the other edges have none.
        DisplayCutout cutout = new DisplayCutout(Insets.of(0, 80, 0, 0), null, new Rect(400, 0, 680, 80), null, null);
        View decor = window.getDecorView();
        // Dispatching on the decor view runs whatever insets listener it currently holds.
        decor.dispatchApplyWindowInsets(new WindowInsets.Builder().setDisplayCutout(cutout).build());
    }

    @Test
    public void cutoutInsetsReachTheListenerUntilDestroy() {
        UnityNotchScreenPlugin plugin = new UnityNotchScreenPlugin(new NotchScreenListener() {
            public void onApplyWindowInsets(int left, int top, int right, int bottom) {
                insets.add(left + "," + top + "," + right + "," + bottom);
            }
        });
        dispatchCutout();
        // The listener receives the safe insets, not the bounding rectangle.
        assertEquals(Arrays.asList("0,80,0,0"), insets);

        plugin.destroy();
        // A dispatch after destroy adds nothing, so destroy removed the listener from the decor
        // view.
        dispatchCutout();
        assertEquals(1, insets.size());
    }

    @Test
    public void setCutoutModeSetsTheWindowModeOnTheUiThread() {
        // A null listener is accepted when only the cutout mode is used.
        UnityNotchScreenPlugin plugin = new UnityNotchScreenPlugin(null);
        plugin.setCutoutMode(true);
        // The mode is applied by a task on the main looper, so the window attributes show it only
        // after idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, window.getAttributes().layoutInDisplayCutoutMode);

        plugin.setCutoutMode(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT, window.getAttributes().layoutInDisplayCutoutMode);
    }

    @Test
    public void windowWithoutCutoutHasNoNotch() {
        NotchScreen notchScreen = new NotchScreen();
        // The test window's insets carry no cutout, so no notch is found and the size comes back
        // as four zeros rather than null.
        assertFalse(notchScreen.hasNotch(window));
        assertArrayEquals(new int[] { 0, 0, 0, 0 }, notchScreen.getNotchSize(window));
    }
}
