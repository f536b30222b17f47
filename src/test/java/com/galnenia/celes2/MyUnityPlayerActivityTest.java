package com.galnenia.celes2;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

/**
 * Launches MyUnityPlayerActivity and checks that it becomes UnityPlayer.currentActivity and
 * whether a telephony listener was registered. The first test runs on the runner's SDK, which its
 * name takes to be Android 12 or later, and expects no listener; the second forces SDK_INT to 30
 * during launch and expects one.
 */
@RunWith(RobolectricTestRunner.class)
public class MyUnityPlayerActivityTest {
    /**
     * The TelephonyManager whose shadow records the listener registered during launch.
     */
    private static TelephonyManager telephony() {
        return (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
    }

    @Test
    public void launchSetsCurrentActivityAndSkipsCallListenerFromAndroid12() {
        MyUnityPlayerActivity activity = Robolectric.setupActivity(MyUnityPlayerActivity.class);
        assertSame(activity, UnityPlayer.currentActivity);
        assertNull(Shadows.shadowOf(telephony()).getListener());
    }

    @Test
    public void belowAndroid12TheEngineListenerIsRegistered() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static final field, so it is overwritten by reflection; 30 is Android 11,
        // one level below Android 12.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        try {
            Robolectric.setupActivity(MyUnityPlayerActivity.class);
        } finally {
            // The finally block puts the real SDK back even if launching throws, so later tests
            // see the true value.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // The listener was registered during launch, so it can be read after the SDK is restored.
        assertNotNull(Shadows.shadowOf(telephony()).getListener());
    }
}
