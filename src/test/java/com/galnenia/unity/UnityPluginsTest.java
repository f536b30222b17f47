/*
 * Launches MyUnityPlayerActivity before each test so the static plug-ins have a current activity,
 * then checks each plug-in through Robolectric's system services and shadows: clipboard text,
 * notification channels, runtime permissions, MediaStore entries for screenshots, store review and
 * Wi-Fi signal level.
 */
package com.galnenia.unity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.galnenia.celes2.MyUnityPlayerActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.File;
import java.nio.file.Files;

/** The plug-ins that a Unity script calls as static methods on the current activity. */
@RunWith(RobolectricTestRunner.class)
public class UnityPluginsTest {
    /**
     * Gives each test its own temporary directory for the screenshot source files, removed after
     * the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Activity activity;

    @Before
    public void setUp() {
        // The activity is kept to reach its services and shadows.
        activity = Robolectric.setupActivity(MyUnityPlayerActivity.class);
    }

    @Test
    public void clipboardGivesBackTheTextAndEmptyWithout() {
        // With nothing on the clipboard the text is an empty string, not null.
        assertEquals("", UnityClipboard.getText());
        UnityClipboard.setText("friend code 123");
        assertEquals("friend code 123", UnityClipboard.getText());
    }

    @Test
    public void notificationChannelIsCreated() {
        // The channel is read back from the system NotificationManager by the same id.
        UnityNotificationManager.createNotificationChannel("news", "News", NotificationManager.IMPORTANCE_HIGH);
        NotificationChannel channel = ((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("news");
        assertEquals("News", channel.getName());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
    }

    @Test
    public void permissionsFollowTheSystem() {
        // The result follows the system's grant state; granting through the application shadow
        // turns it true.
        assertFalse(UnityPermission.checkSelfPermission(Manifest.permission.CAMERA));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(UnityPermission.checkSelfPermission(Manifest.permission.CAMERA));

        // The request goes to the current activity with the given request code, 7 here, which
        // comes back with the result.
        UnityPermission.requestPermission(Manifest.permission.RECORD_AUDIO, 7);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] { Manifest.permission.RECORD_AUDIO }, request.requestedPermissions);
        assertEquals(7, request.requestCode);

        assertFalse(UnityPermission.shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO));
        // Rationale stays false until the package manager shadow is told to show it.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        assertTrue(UnityPermission.shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO));
    }

    @Test
    public void screenshotGoesIntoANewMediaStoreEntry() throws Exception {
        File src = folder.newFile("shot.png");
        Files.write(src.toPath(), new byte[] { 1, 2, 3 });
        // A source path that does not exist returns 0; an existing file returns 1.
        assertEquals(0, UnityScreenshot.saveToPhotosAlbum(new File(folder.getRoot(), "missing.png").getPath(), "a.png", "Celes"));
        assertEquals(1, UnityScreenshot.saveToPhotosAlbum(src.getPath(), "a.png", "Celes"));

        ContentResolver resolver = activity.getContentResolver();
        // The entry gets the given display name and a relative path of DCIM plus the album name,
        // "Celes" becoming "DCIM/Celes".
        ContentValues values = shadowOf(resolver).getInsertStatements().get(0).getContentValues();
        assertEquals("a.png", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("DCIM/Celes", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // The file behind the updated entry's URI holds the three bytes written to the source
        // file.
        Uri entry = shadowOf(resolver).getUpdateStatements().get(0).getUri();
        assertEquals(3, resolver.openFileDescriptor(entry, "r", null).getStatSize());
    }

    @Test
    public void storeReviewLaunchesNothingWithoutPlayStore() {
        // Robolectric has no Play Store, so requestReview starts no activity even after the main
        // looper runs.
        UnityStoreReview.requestReview();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void wifiSignalLevelHasFiveSteps() {
        // Robolectric maps any RSSI to this share of the top level; 4 levels above 0 halve to 2.
        ShadowWifiManager.setSignalLevelInPercent(0.5f);
        assertEquals(2, UnityWifi.getSignalLevel());
    }
}
