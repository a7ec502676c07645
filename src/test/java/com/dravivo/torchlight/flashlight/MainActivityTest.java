/*
 * Drives MainActivity under Robolectric and checks its torch, image, sound, dialog and banner
 * behaviour through shadows rather than hardware. Before each test, setUp reports a flash feature
 * and adds one camera with id "0" whose torch starts off. It also gives every media source an
 * empty info and records each MediaPlayer shadow as it is created. Tests change one of these
 * inputs before launching the activity, then read results through the helpers. restoreSdk puts the
 * saved level back after each test because setSdk overwrites a static field.
 */
package com.dravivo.torchlight.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Looper;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Read when the test instance is built, before any test calls setSdk, so restoreSdk writes
     * back the runner's own level.
     */
    private final int sdk = Build.VERSION.SDK_INT;
    /**
     * Filled in creation order by the create listener in setUp; soundState searches it by data
     * source, not by position.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private PackageManager packageManager;
    private CameraManager cameraManager;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        packageManager = context.getPackageManager();
        shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameraManager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        // Sets the starting torch state to off, so a lit torch after launch can only come from the
        // activity.
        cameraManager.setTorchMode("0", false);
        // Answers every data source with an empty MediaInfo, so shadow players accept the raw
        // sound sources without real media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @After
    public void restoreSdk() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    private static void setSdk(int level) {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", level);
    }

    private boolean torchLit() {
        // Camera "0" is the only camera setUp adds, so its recorded torch mode is the torch state.
        return shadowOf(cameraManager).getTorchMode("0");
    }

    private static ImageButton switchOf(MainActivity activity) {
        return activity.findViewById(R.id.switchbtn);
    }

    private static void assertShows(int drawable, MainActivity activity) {
        // Compares resource ids: the shadow drawable records the id it was loaded from, so passing
        // R.drawable.on checks that the switch shows that image.
        assertEquals(drawable, shadowOf(switchOf(activity).getDrawable()).getCreatedFromResId());
    }

    private ShadowMediaPlayer.State soundState(int raw) {
        // Builds a URI from the package name and the raw id, so equals matches the player whose
        // data source is that URI; findFirst().get() throws NoSuchElementException when no player
        // has it.
        DataSource source = DataSource.toDataSource("android.resource://com.dravivo.torchlight.flashlight/" + raw);
        return players.stream().filter(p -> source.equals(p.getDataSource())).findFirst().get().getState();
    }

    @Test
    public void launchShowsTheSwitchAndHandsTheBannerARequest() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertTrue(switchOf(activity).isShown());
        // The banner view stores what loadAd last received in its private request field, so a
        // non-null value shows the activity called loadAd.
        assertNotNull(ReflectionHelpers.getField(activity.findViewById(R.id.adView), "request"));
    }

    @Test
    public void comingToTheFrontWithTheTorchOffLightsIt() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Launch alone lights the torch, since setUp left it off.
        assertTrue(torchLit());

        switchOf(controller.get()).performClick();
        // After the tap turned it off, a pause and resume must light it again and reset the image
        // to on.
        controller.pause().resume();

        assertTrue(torchLit());
        assertShows(R.drawable.on, controller.get());
    }

    @Test
    public void eachTapSwitchesTheTorchWithItsImageAndSound() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        switchOf(activity).performClick();
        assertFalse(torchLit());
        assertShows(R.drawable.off, activity);
        // After one tap the off sound is started while the on sound is only prepared, so both
        // players exist and only the matching one plays.
        assertEquals(ShadowMediaPlayer.State.STARTED, soundState(R.raw.off));
        assertEquals(ShadowMediaPlayer.State.PREPARED, soundState(R.raw.on));

        switchOf(activity).performClick();
        assertTrue(torchLit());
        assertShows(R.drawable.on, activity);
        assertEquals(ShadowMediaPlayer.State.STARTED, soundState(R.raw.on));
    }

    @Test
    public void olderDevicesUseTheCameraPreviewAndReleaseItOnlyWhileTheTorchIsOff() {
        // Level 22 sends the activity down the older Camera API path, whose camera the test reads
        // from the private camera field.
        setSdk(Build.VERSION_CODES.LOLLIPOP_MR1);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Camera lit = ReflectionHelpers.getField(controller.get(), "camera");
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, lit.getParameters().getFlashMode());
        assertTrue(shadowOf(lit).isPreviewing());

        // A full stop and restart cycle while the torch is lit keeps the same camera unreleased.
        controller.pause().stop().restart().start().resume();
        assertFalse(shadowOf(lit).isReleased());

        switchOf(controller.get()).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, lit.getParameters().getFlashMode());
        assertFalse(shadowOf(lit).isPreviewing());

        // Once switched off, stopping releases the camera; the next resume opens a new one and
        // lights it, and destroy releases that one too.
        controller.pause().stop();
        assertTrue(shadowOf(lit).isReleased());

        controller.restart().start().resume();
        Camera reopened = ReflectionHelpers.getField(controller.get(), "camera");
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, reopened.getParameters().getFlashMode());
        assertTrue(shadowOf(reopened).isPreviewing());

        controller.pause().stop().destroy();
        assertTrue(shadowOf(reopened).isReleased());
    }

    @Test
    public void noFlashShowsAnErrorThatEndsTheScreenAndLeavesTheTorchOut() {
        // Without the flash feature the activity must show a non-cancelable dialog and never light
        // the torch.
        shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("Error", shadowOf(dialog).getTitle().toString());
        assertEquals("Sorry, Your device does not have a flashlight", shadowOf(dialog).getMessage().toString());
        assertFalse(torchLit());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog delivers its button callback through a message on the main looper, so the
        // looper is idled before checking that the activity is finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backPutsTheTorchOut() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        activity.onBackPressed();

        assertFalse(torchLit());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noCameraIdLeavesTheAppRunningWithTheSwitchOff() {
        // With no camera ids the launch shows the off image but raises no dialog and does not
        // finish.
        shadowOf(cameraManager).removeCamera("0");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertShows(R.drawable.off, activity);
        assertFalse(activity.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** A camera that another app holds: the older API's open fails. */
    @Implements(Camera.class)
    public static class ShadowCameraInUse extends ShadowCamera {
        @Implementation
        protected static Camera open() {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    @Test
    @Config(shadows = ShadowCameraInUse.class)
    public void aCameraThatFailsToOpenOnOlderDevicesShowsTheError() {
        // The older path is the one that calls Camera.open(), so the SDK is lowered first to reach
        // the shadow's failure.
        setSdk(Build.VERSION_CODES.LOLLIPOP_MR1);
        Robolectric.setupActivity(MainActivity.class);

        // The flash feature is still set, so the dialog carries the camera-in-use message rather
        // than the no-flash one.
        assertEquals("Error in opening your Camera. Camera might be in use by other apps",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
