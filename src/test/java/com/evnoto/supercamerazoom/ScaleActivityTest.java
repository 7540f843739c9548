/*
 * Robolectric tests drive ScaleActivity through launch, permission requests, preview, zoom, focus,
 * exposure, torch, camera switching, rotation, saving, rating, ads, orientation and visit
 * reporting. Each test starts from the reset in clean and then launches through the launcher
 * intent. Helpers grant the camera permission and do the system's part of making the preview
 * surface available, after which the activity's private camera field is read by reflection.
 * Assertions check shadow state: camera parameters and orientation, started intents, dialogs,
 * toasts, log entries and files written to the shadowed storage. Time advances only through the
 * paused main looper, so zoom ticks and posted callbacks run exactly when a test idles it.
 */
package com.evnoto.supercamerazoom;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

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
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

@RunWith(RobolectricTestRunner.class)
public class ScaleActivityTest
{
    /**
     * The shared Robolectric application: its package manager, permission grants and resolve
     * entries apply to every activity launched in the same test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    // ScaleActivity keeps its state in static fields, as in one process: each test starts clean
    @Before
    public void clean() throws Exception
    {
        // Each pair is a ScaleActivity static field name and the value a fresh process would give
        // it. A name the class no longer declares makes getDeclaredField throw
        // NoSuchFieldException, so every test fails in clean.
        Object[][] statics = {{"start_first", true}, {"exc_first", false}, {"once_only", false},
                {"pressedCounter", 1}, {"biggerX", 1f}, {"biggerY", 1f}, {"light", false},
                {"mParameters", null}, {"sk_progress", 0}, {"prev_no", false}, {"degrees", 0},
                {"prevDegree", 0}};
        for (Object[] s : statics)
            set((String) s[0], s[1]);
        // Helpers and Container fields are public and are reset directly; hc must be emptied so no
        // later test reaches the address of a server that has already stopped.
        Helpers.c_prev = 0;
        Helpers.rotate = 0;
        Container.hc = "";
        Container.lastActivity = "";
    }

    static void set(String name, Object value) throws Exception
    {
        // Only ScaleActivity's own declared fields are found, so an inherited field cannot be set
        // this way.
        Field f = ScaleActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        // A null target works only for static fields; an instance field would throw here.
        f.set(null, value);
    }

    static Object get(Object target, String name) throws Exception
    {
        // Takes a target, so it reads instance fields such as camera as well; null reads a static
        // one.
        Field f = ScaleActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    Intent launcher()
    {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    ScaleActivity launch(Intent intent)
    {
        // setup runs create, start, postCreate, resume and visible, so the activity is resumed and
        // laid out on return.
        return Robolectric.buildActivity(ScaleActivity.class, intent).setup().get();
    }

    // the system's part: the surface becomes available once the view is laid out
    static Camera surfaceReady(ScaleActivity activity) throws Exception
    {
        TextureView surface = activity.findViewById(R.id.surface);
        SurfaceTexture texture = new SurfaceTexture(0);
        surface.setSurfaceTexture(texture);
        // Calls the listener the activity set on the view, passing the view's laid-out size, just
        // as the platform would once the texture exists.
        surface.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, surface.getWidth(), surface.getHeight());
        // Runs the main-thread work the callback posted, such as the ad's load callback, before
        // the camera field is read.
        idleMainLooper();
        return (Camera) get(activity, "camera");
    }

    ActivityController<ScaleActivity> startedController() throws Exception
    {
        // Granting before launch sends the activity straight to the preview path instead of asking
        // for the permission first.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<ScaleActivity> controller = Robolectric.buildActivity(ScaleActivity.class, launcher()).setup();
        surfaceReady(controller.get());
        return controller;
    }

    ScaleActivity started() throws Exception
    {
        return startedController().get();
    }

    static String zoomText(ScaleActivity activity)
    {
        return ((TextView) activity.findViewById(R.id.textZoom)).getText().toString();
    }

    @Test
    public void startAsksForTheCameraThenPreviews() throws Exception
    {
        // No permission is granted here, so the first launch has to request CAMERA and keep the
        // brightness bar hidden.
        ScaleActivity first = launch(launcher());
        assertFalse(first.getSupportActionBar().isShowing());
        assertNotEquals(0, first.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ShadowActivity shadow = shadowOf(first);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadow.getLastRequestedPermission().requestedPermissions);
        assertEquals(View.INVISIBLE, first.findViewById(R.id.brightness).getVisibility());

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // 101 is the request code answered for the camera; on a grant the activity finishes and
        // starts itself again rather than opening the camera in place.
        first.onRequestPermissionsResult(101, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(first.isFinishing());
        Intent restart = shadow.getNextStartedActivity();
        assertEquals(ScaleActivity.class.getName(), restart.getComponent().getClassName());

        ScaleActivity activity = launch(restart);
        Camera camera = surfaceReady(activity);
        // Camera id 0 is the back camera, the value Helpers.c_prev was reset to.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(90, shadowOf(camera).getDisplayOrientation());
        Camera.Parameters p = camera.getParameters();
        SeekBar bar = activity.findViewById(R.id.brightness);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // The bar spans the whole exposure-compensation range, so progress 0 stands for the
        // minimum.
        assertEquals(p.getMaxExposureCompensation() - p.getMinExposureCompensation(), bar.getMax());
        assertEquals(640, p.getPreviewSize().width);
        assertEquals("x 1", zoomText(activity));
    }

    static void touch(View view, int action, float x, float y)
    {
        // The event goes straight to the view rather than through the window, so x and y are in
        // the view's own coordinates; down time and event time are both 0.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    // holds a zoom button for the given 30 ms ticks, then lets it go
    static void hold(View button, int ticks)
    {
        touch(button, MotionEvent.ACTION_DOWN, 1, 1);
        // 30 × ticks − 15 ms, e.g. 45 ms for 2 ticks, ends halfway between two ticks, so a tick
        // firing a few milliseconds early or late doesn't change the count.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30L * ticks - 15));
        touch(button, MotionEvent.ACTION_UP, 1, 1);
    }

    static float scale(ScaleActivity activity)
    {
        float[] m = new float[9];
        ((TextureView) activity.findViewById(R.id.surface)).getTransform(null).getValues(m);
        // The horizontal scale of the preview transform, e.g. 1.3 after three zoom steps of 0.1.
        return m[Matrix.MSCALE_X];
    }

    static int picture(ImageView view)
    {
        // Compares by the resource id the shadow records, because two drawables loaded from one
        // resource are different objects.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void holdingPlusZoomsInOneStepATick() throws Exception
    {
        ScaleActivity activity = started();
        ImageView plus = activity.findViewById(R.id.zoom);
        touch(plus, MotionEvent.ACTION_DOWN, 1, 1);
        assertEquals(R.drawable.scaleupclicked, picture(plus));
        // one step a 30 ms tick: 3 or 4 steps in 100 ms, none skipped
        List<String> seen = new ArrayList<>();
        long start = SystemClock.uptimeMillis();
        // SystemClock follows the paused looper's clock, which only idleFor moves, so this loop
        // polls exactly 20 times at 5 ms apart.
        while (SystemClock.uptimeMillis() - start < 100)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            // Each distinct text is recorded once, so the list holds the steps in the order they
            // appeared.
            if (!seen.contains(zoomText(activity)))
                seen.add(zoomText(activity));
        }
        assertTrue(seen.size() == 3 || seen.size() == 4);
        // The steps must start at x 2 and rise by one each time, so no tick was skipped or
        // doubled.
        assertEquals(Arrays.asList("x 2", "x 3", "x 4", "x 5").subList(0, seen.size()), seen);
        // 1 + 0.1 per step: three steps give a scale of 1.3, four give 1.4.
        assertEquals(1 + 0.1f * seen.size(), scale(activity), 0.001f);
        touch(plus, MotionEvent.ACTION_UP, 1, 1);
        assertEquals(R.drawable.scaleup, picture(plus));
        // Another 300 ms after release leaves the text unchanged, showing that the up event stops
        // the repeat.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(seen.get(seen.size() - 1), zoomText(activity));
    }

    @Test
    public void holdingMinusZoomsOutNeverBelowOne() throws Exception
    {
        ScaleActivity activity = started();
        // Two ticks on plus first give minus something to undo; 300 ms of minus is ten ticks, far
        // more than needed to pass below one if it weren't held there.
        hold(activity.findViewById(R.id.zoom), 2);
        ImageView minus = activity.findViewById(R.id.zoomS);
        touch(minus, MotionEvent.ACTION_DOWN, 1, 1);
        assertEquals(R.drawable.scaledownclicked, picture(minus));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("x 1", zoomText(activity));
        assertEquals(1f, scale(activity), 0.001f);
        touch(minus, MotionEvent.ACTION_UP, 1, 1);
        assertEquals(R.drawable.scaledown, picture(minus));
    }

    static Rect focusAfterTouch(ScaleActivity activity, Camera camera, float x, float y)
    {
        touch(activity.findViewById(R.id.surface), MotionEvent.ACTION_DOWN, x, y);
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        // The first focus area, in the camera's −1000..1000 coordinate space.
        return camera.getParameters().getFocusAreas().get(0).rect;
    }

    @Test
    public void touchingThePreviewFocusesThere() throws Exception
    {
        ScaleActivity activity = started();
        View surface = activity.findViewById(R.id.surface);
        Camera camera = (Camera) get(activity, "camera");
        // A touch at the centre maps to 0, 0, and the 300-wide area around it spans −150..150.
        assertEquals(new Rect(-150, -150, 150, 150), focusAfterTouch(activity, camera, surface.getWidth() / 2f, surface.getHeight() / 2f));
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, camera.getParameters().getFocusMode());
    }

    @Test
    public void focusAreaStaysInsideTheCameraRangeAtTheEdges() throws Exception
    {
        ScaleActivity activity = started();
        View surface = activity.findViewById(R.id.surface);
        Camera camera = (Camera) get(activity, "camera");
        // At the corner, a 300-wide area centred on −1000 would start at −1150; it is shifted
        // inside instead of being cut, keeping its size: −1000..−700.
        assertEquals(new Rect(-1000, -1000, -700, -700), focusAfterTouch(activity, camera, 0, 0));
        assertEquals(new Rect(700, 700, 1000, 1000), focusAfterTouch(activity, camera, surface.getWidth(), surface.getHeight()));
    }

    @Test
    public void brightnessBarSetsTheExposure() throws Exception
    {
        ActivityController<ScaleActivity> controller = startedController();
        ScaleActivity activity = controller.get();
        Camera camera = (Camera) get(activity, "camera");
        SeekBar bar = activity.findViewById(R.id.brightness);
        bar.setProgress(8);
        // Together with 9 giving 3, this shows compensation = progress + minimum, the minimum here
        // being −6.
        assertEquals(2, camera.getParameters().getExposureCompensation());
        // Pausing and resuming in between checks that the bar still reaches the camera after the
        // activity resumes.
        controller.pause().resume();
        bar.setProgress(9);
        assertEquals(3, camera.getParameters().getExposureCompensation());
        bar.setProgress(bar.getMax());
        // Full progress must give exactly the maximum, with no off-by-one at the end of the range.
        assertEquals(camera.getParameters().getMaxExposureCompensation(), camera.getParameters().getExposureCompensation());
    }

    @Test
    public void brightnessBarSpansARangeFromZero() throws Exception
    {
        // Camera 0's parameters are changed before launch, and the last assertion reads them from
        // p, so the activity's camera has to work on this same Parameters object.
        Camera.Parameters p = Camera.open(0).getParameters();
        p.set("min-exposure-compensation", 0);
        p.set("max-exposure-compensation", 12);
        ScaleActivity activity = started();
        SeekBar bar = activity.findViewById(R.id.brightness);
        // With a minimum of 0 the bar's max equals the maximum, and progress maps to compensation
        // unchanged, e.g. 4 to 4.
        assertEquals(12, bar.getMax());
        bar.setProgress(4);
        assertEquals(4, p.getExposureCompensation());
    }

    @Test
    public void torchTurnsOnThenOff() throws Exception
    {
        // Declares a flash on the device so the torch button has one to switch.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        ScaleActivity activity = started();
        Camera camera = (Camera) get(activity, "camera");
        activity.findViewById(R.id.torch).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        activity.findViewById(R.id.torch).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
    }

    // a device's camera throws when it is used after release
    @Implements(Camera.class)
    public static class DeviceCamera extends ShadowCamera
    {
        /**
         * On a device, stopPreview after release throws, so a test using this shadow fails if the
         * activity stops the preview of a camera it has already released, e.g. while pausing after
         * a switch.
         */
        @Implementation
        protected void stopPreview()
        {
            if (isReleased())
                throw new RuntimeException("Camera is being used after Camera.release() was called");
            super.stopPreview();
        }
    }

    @Test
    @Config(shadows = DeviceCamera.class)
    public void switchingCameraRestartsOnTheOtherOne() throws Exception
    {
        ActivityController<ScaleActivity> controller = startedController();
        ScaleActivity activity = controller.get();
        Camera back = (Camera) get(activity, "camera");
        // Zooming first lets the test check that the new activity starts again at x 1.
        hold(activity.findViewById(R.id.zoom), 3);
        activity.findViewById(R.id.swapCamera).performClick();
        assertTrue(shadowOf(back).isReleased());
        // The swap releases the back camera and restarts the activity instead of reopening a
        // camera in place.
        assertTrue(activity.isFinishing());
        ScaleActivity next = launch(shadowOf(activity).getNextStartedActivity());
        Camera front = surfaceReady(next);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(front).isPreviewing());
        assertEquals("x 1", zoomText(next));
        // The old activity is paused, stopped and destroyed after its camera was released; with
        // DeviceCamera any stopPreview there throws, and no dialog may be shown.
        controller.pause().stop().destroy();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void rotateTurnsThePictureAndIsKept() throws Exception
    {
        ScaleActivity activity = started();
        Camera camera = (Camera) get(activity, "camera");
        activity.findViewById(R.id.swap).performClick();
        // The rotate setting is kept in the ROTATE preferences as 1, besides turning the picture
        // at once.
        assertEquals(1, activity.getSharedPreferences("ROTATE", Context.MODE_PRIVATE).getInt("ROTATE", 0));
        // The turn adds 180 to the portrait orientation of 90: 270.
        assertEquals(270, shadowOf(camera).getDisplayOrientation());
        // With the static reset, the 270 of the next launch can only come from the stored
        // preference.
        Helpers.rotate = 0;
        assertEquals(270, shadowOf(surfaceReady(launch(launcher()))).getDisplayOrientation());
        activity.findViewById(R.id.swap).performClick();
        // A second click turns the picture back: 270 + 180 wraps to 90.
        assertEquals(90, shadowOf(camera).getDisplayOrientation());
    }

    @Test
    public void savingAPictureAsksForStorageThenWritesTheZoomedPart() throws Exception
    {
        ScaleActivity activity = started();
        // Pictures go into a folder named after the app under the public Pictures directory.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), activity.getString(R.string.app_name));
        dir.mkdirs();
        // every name that the random number can give is taken by an earlier picture
        for (int i = 0; i < 10000; i++)
            new File(dir, "Image-" + i + ".jpg").createNewFile();
        hold(activity.findViewById(R.id.zoom), 2);
        activity.findViewById(R.id.screenshot).performClick();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // 112 is the request code answered for storage; the picture is written only once the grant
        // arrives here.
        activity.onRequestPermissionsResult(112, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});

        // 10001 entries mean one file was added and none of the earlier ones replaced.
        assertEquals(10001, dir.list().length);
        // The earlier files are empty, so the only non-empty one is the saved picture.
        File[] saved = dir.listFiles(file -> file.length() > 0);
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("Image-\\d+\\.jpg"));
        BufferedImage jpeg = ImageIO.read(saved[0]);
        // The 640 × 480 preview is saved upright as 480 × 640, cut by the 1.1 zoom: (int)(480 /
        // 1.1f) = 436 and (int)(640 / 1.1f) = 581.
        assertEquals((int) (480 / 1.1f), jpeg.getWidth());
        assertEquals((int) (640 / 1.1f), jpeg.getHeight());
        assertEquals(activity.getString(R.string.app_imgsafe), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savingBeforeThePreviewFails() throws Exception
    {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // No surfaceReady call, so there is no preview yet, and saving must fail with the
        // app_imgsafe1 toast.
        ScaleActivity activity = launch(launcher());
        activity.findViewById(R.id.screenshot).performClick();
        assertEquals(activity.getString(R.string.app_imgsafe1), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The URI NoteDia builds from this app's package name.
     */
    static final String STORE = "market://details?id=com.evnoto.supercamerazoom";

    void storeInstalled()
    {
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "store";
        store.activityInfo.name = "store.Details";
        // Registers an activity for exactly this intent, so resolving it finds something and
        // NoteDia's check lets the launch through.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE)), store);
    }

    static String alertMessage()
    {
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        // android.R.id.message is where an AlertDialog shows its message text.
        return ((TextView) alert.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void rateShowsTheDialogOnceThenTheInfo() throws Exception
    {
        storeInstalled();
        ScaleActivity activity = started();
        activity.findViewById(R.id.reviewb).performClick();
        Dialog note = ShadowDialog.getLatestDialog();
        assertTrue(note instanceof NoteDia);
        assertTrue(note.isShowing());
        note.findViewById(R.id.noteRate).performClick();
        assertFalse(note.isShowing());
        assertEquals(STORE, shadowOf(activity).getNextStartedActivity().getDataString());

        // After one rating, the same button shows the info alert instead of the dialog.
        activity.findViewById(R.id.reviewb).performClick();
        assertEquals(activity.getString(R.string.app_info3msg), alertMessage());
    }

    @Test
    public void reviewOpensTheStoreUntilRated() throws Exception
    {
        storeInstalled();
        ScaleActivity activity = started();
        activity.findViewById(R.id.review).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(STORE, store.getDataString());

        // Writing LAUNCHES = 1 to the RATER preferences is enough to stop review from opening the
        // store.
        activity.getSharedPreferences("RATER", Context.MODE_PRIVATE).edit().putInt("LAUNCHES", 1).commit();
        activity.findViewById(R.id.review).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.app_info3msg), alertMessage());
    }

    static List<String> adsShown()
    {
        List<String> shown = new ArrayList<>();
        // The InterstitialAd used here logs "shown " plus the placement under this tag whenever it
        // is shown, so the list holds one entry per ad shown, in order.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("InterstitialAd"))
            shown.add(item.msg);
        return shown;
    }

    @Test
    public void adsShowAtStartAndOnBack() throws Exception
    {
        ScaleActivity activity = started();
        assertEquals(Arrays.asList("shown scale_start"), adsShown());
        activity.onBackPressed();
        // The load callback is posted to the main looper, so the return ad shows only after idling
        // it.
        idleMainLooper();
        assertTrue(activity.isFinishing());
        assertEquals(Arrays.asList("shown scale_start", "shown scale_return"), adsShown());
    }

    // a camera that another app holds
    @Implements(Camera.class)
    public static class BusyCamera extends ShadowCamera
    {
        @Implementation
        protected static Camera open(int cameraId)
        {
            // Every open fails, as with a camera held by another app.
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    @Test
    @Config(shadows = BusyCamera.class)
    public void aCameraThatFailsShowsTheAlertOnce() throws Exception
    {
        started();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_info1msg), alertMessage());
        // The alert can't be dismissed with back or by touching outside it.
        assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());
        surfaceReady(launch(launcher()));
        // A second launch whose camera fails as well adds no alert; the count stays at one across
        // both activities.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void orientationChangesRestartAndTurnThePreview() throws Exception
    {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // Gives the activity an accelerometer to listen to, so the sensor event below reaches it.
        shadowOf(sensors).addSensor(accelerometer);
        ActivityController<ScaleActivity> controller = startedController();
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        // A configuration change makes the activity finish and start itself again instead of being
        // recreated in place.
        assertTrue(controller.get().isFinishing());
        Intent restart = shadowOf(controller.get()).getNextStartedActivity();

        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        ScaleActivity activity = launch(restart);
        Camera camera = surfaceReady(activity);
        // The old activity is torn down after the new one has its camera, and the orientation is
        // checked afterwards, so the old teardown can't change the new preview.
        controller.pause().stop().destroy();
        assertEquals(180, shadowOf(camera).getDisplayOrientation());
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{9.8f, 0, 0}).build());
        // The three cases fit (90 − rotation + 360) mod 360: rotation 0 gives 90, 270 gives 180
        // and 90 gives 0. The change shows only after the sensor event, not from setting the
        // rotation alone.
        assertEquals(0, shadowOf(camera).getDisplayOrientation());
    }

    @Test
    public void previewSizeKeepsTheAspectElseTheNearestHeight() throws Exception
    {
        ScaleActivity activity = started();
        // Camera.Size is an inner class, so a camera instance is needed just to build sizes.
        Camera camera = Camera.open(0);
        Camera.Size small = camera.new Size(320, 240), wide = camera.new Size(400, 300), big = camera.new Size(640, 480);
        // portrait 320 x 470: a 4:3 size must fit inside it
        assertEquals(small, activity.getOptimalPreviewSize(Arrays.asList(big, wide, small), 300, 400));
        // A 200 × 100 request is 2:1 and neither 4:3 size matches it; the fallback is expected to
        // pick 640 × 480.
        assertEquals(big, activity.getOptimalPreviewSize(Arrays.asList(small, big), 200, 100));
    }

    @Test
    public void visitsAreReportedOncePerChangeOfActivity() throws Exception
    {
        BlockingQueue<String> hits = new LinkedBlockingQueue<>();
        // Port 0 lets the system pick a free port on the loopback address.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange ->
        {
            hits.add(exchange.getRequestURI().getQuery());
            // Status 204 with length −1 sends no body, so the request completes at once.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        try
        {
            // The activity name is appended to this prefix, so the recorded query is
            // name=ScaleActivity.
            Container.hc = "http://127.0.0.1:" + server.getAddress().getPort() + "/hit?name=";
            ActivityController<ScaleActivity> controller = Robolectric.buildActivity(ScaleActivity.class, launcher()).setup();
            assertEquals("name=ScaleActivity", hits.poll(10, TimeUnit.SECONDS));
            // The last reported activity is still ScaleActivity, so this resume must not report
            // again.
            controller.pause().resume();
            Container.lastActivity = "OtherActivity";
            // Once another activity is recorded as the last one, resuming reports ScaleActivity
            // again.
            controller.pause().resume();
            assertEquals("name=ScaleActivity", hits.poll(10, TimeUnit.SECONDS));
            // Half a second with no further hit shows that no extra report was sent.
            assertNull(hits.poll(500, TimeUnit.MILLISECONDS));
        }
        finally
        {
            // Stops the server with no delay even when an assertion fails, freeing its thread.
            server.stop(0);
        }
    }
}
