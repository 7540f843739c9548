package com.evnoto.supercamerazoom;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

@RunWith(RobolectricTestRunner.class)
public class ScaleActivityTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    // ScaleActivity keeps its state in static fields, as in one process: each test starts clean
    @Before
    public void clean() throws Exception
    {
        Object[][] statics = {{"start_first", true}, {"exc_first", false}, {"once_only", false},
                {"pressedCounter", 1}, {"biggerX", 1f}, {"biggerY", 1f}, {"light", false},
                {"mParameters", null}, {"sk_progress", 0}, {"prev_no", false}, {"degrees", 0},
                {"prevDegree", 0}};
        for (Object[] s : statics)
            set(ScaleActivity.class, null, (String) s[0], s[1]);
        Helpers.c_prev = 0;
        Helpers.rotate = 0;
        Container.hc = "";
        Container.lastActivity = "";
    }

    static void set(Class<?> type, Object target, String name, Object value) throws Exception
    {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    static Object get(Object target, String name) throws Exception
    {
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
        return Robolectric.buildActivity(ScaleActivity.class, intent).setup().get();
    }

    // the system's part: the surface becomes available once the view is laid out
    static Camera surfaceReady(ScaleActivity activity) throws Exception
    {
        TextureView surface = activity.findViewById(R.id.surface);
        SurfaceTexture texture = new SurfaceTexture(0);
        surface.setSurfaceTexture(texture);
        surface.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, surface.getWidth(), surface.getHeight());
        idleMainLooper();
        return (Camera) get(activity, "camera");
    }

    ScaleActivity started() throws Exception
    {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ScaleActivity activity = launch(launcher());
        surfaceReady(activity);
        return activity;
    }

    static String zoomText(ScaleActivity activity)
    {
        return ((TextView) activity.findViewById(R.id.textZoom)).getText().toString();
    }

    @Test
    public void startAsksForTheCameraThenPreviews() throws Exception
    {
        ScaleActivity first = launch(launcher());
        assertFalse(first.getSupportActionBar().isShowing());
        assertNotEquals(0, first.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ShadowActivity shadow = shadowOf(first);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadow.getLastRequestedPermission().requestedPermissions);
        assertEquals(View.INVISIBLE, first.findViewById(R.id.brightness).getVisibility());

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        first.onRequestPermissionsResult(101, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(first.isFinishing());
        Intent restart = shadow.getNextStartedActivity();
        assertEquals(ScaleActivity.class.getName(), restart.getComponent().getClassName());

        ScaleActivity activity = launch(restart);
        Camera camera = surfaceReady(activity);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(90, shadowOf(camera).getDisplayOrientation());
        Camera.Parameters p = camera.getParameters();
        SeekBar bar = activity.findViewById(R.id.brightness);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(p.getMaxExposureCompensation() - p.getMinExposureCompensation() + 1, bar.getMax());
        assertEquals(640, p.getPreviewSize().width);
        assertEquals("x 1", zoomText(activity));
    }
}
