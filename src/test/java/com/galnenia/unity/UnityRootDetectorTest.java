/*
 * Checks under Robolectric what UnityRootDetector.getRooted returns as packages are added to the
 * activity's package manager. With the first package alone it gives 2. Once the second package is
 * added it gives 1, so the second one decides the result.
 */
package com.galnenia.unity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import com.galnenia.celes2.MyUnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnityRootDetectorTest {
    private static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // currentActivity is a static field that stays null until something sets it, so install
        // works only after the activity is set up, as the test does first.
        shadowOf(UnityPlayer.currentActivity.getPackageManager()).installPackage(info);
    }

    @Test
    public void rootAppsComeBeforeDangerousApps() {
        Robolectric.setupActivity(MyUnityPlayerActivity.class);
        install("com.chelpus.lackypatch");
        assertEquals(2, UnityRootDetector.getRooted());
        install("com.topjohnwu.magisk");
        assertEquals(1, UnityRootDetector.getRooted());
    }
}
