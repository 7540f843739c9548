/*
 * Shows a full-screen camera preview on a TextureView and magnifies it digitally by scaling the
 * view with a matrix around its centre. Once the camera permission is held,
 * onSurfaceTextureAvailable opens the camera, reads its exposure range into the brightness seek
 * bar, picks a preview size and sets the display orientation; an OrientationEventListener keeps
 * that orientation current. Holding a zoom button posts a runnable every 30 ms that grows or
 * shrinks the scale by 0.1 and updates the zoom label, and a screenshot crops the grabbed frame to
 * the zoomed centre before saving it as a JPEG. Zoom, exposure progress, camera parameters and the
 * camera index live in static fields, because permission grants, configuration changes and camera
 * swaps all restart the activity with finish and startActivity.
 */
package com.evnoto.supercamerazoom;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.AudienceNetworkAds;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ScaleActivity extends AppCompatActivity implements TextureView.SurfaceTextureListener
{

    // last preview frame
    private byte[] byteArray;
    // screenshot req
    private static final int REQUEST_WRITE_STORAGE = 112;
    // orientation
    private OrientationEventListener orie = null;
    /**
     * Display rotation in degrees (0, 90, 180 or 270) from the latest orientation pass.
     */
    private static int degrees = 0;
    /**
     * The rotation before the latest one; the landscape orientation rules compare it with degrees.
     */
    private static int prevDegree = 0;
    /**
     * Side length of the tap-to-focus box in the camera's -1000..1000 area space, so 300 covers
     * 15% of each axis.
     */
    private static final int FOCUS_AREA_SIZE= 300;
    /**
     * Static, so only the first configuration in the process centres the brightness bar and later
     * ones restore sk_progress; swapCamera sets it back to true.
     */
    private static boolean start_first = true;
    // repeats zoom steps while a zoom button is held
    private static final Handler handler = new Handler();
    /**
     * True from a zoom button press until its release; back, pause and stop check it before
     * removing pending zoom steps.
     */
    private static boolean handlerRunning = false;
    // text zoom
    private static TextView txt_scale;
    /**
     * Set once this instance has started a preview; onResume uses it to re-enable the orientation
     * listener, and a repeated surface setup uses it to stop the running preview first.
     */
    private boolean previewOn = false;
    /**
     * Set by each zoom step and cleared by the next surface setup, which then skips stopping the
     * preview once.
     */
    private static boolean prev_no = false;
    /**
     * Last seek bar position chosen by the user, kept static so a restarted activity restores the
     * same exposure.
     */
    private static int sk_progress = 0;
    /**
     * Static, and every guarded call to alertE sets it first, so the error dialog is shown only
     * once.
     */
    public static boolean exc_first = false;
    /**
     * Lock shared by both zoom buttons: while one button's press holds it, a press on the other is
     * ignored, and a release only counts for the button that took it.
     */
    private static boolean once_only = false;
    // zoom
    private static float biggerX = 1.0f, biggerY = 1.0f;
    /**
     * Zoom step count shown in the label; it starts at 1 and the scale is 1 + 0.1 × (count − 1),
     * so a label of 11 goes with a scale near 2.0.
     */
    private static int pressedCounter = 1;
    /**
     * Records which button holds the once_only lock, so a release of the other button does not
     * stop the zoom.
     */
    private static boolean scale_up = false, scale_down = false;
    /**
     * Direction for the zoom runnable: true grows the scale, false shrinks it.
     */
    private static boolean up_or_down = false;
    /**
     * Whether the torch is on; pause, stop and swapCamera switch the flash off when it is.
     */
    private static boolean light = false;
    //image
    private static ImageView scale_img;
    private static ImageView scale_s_img;
    private SeekBar skbar;
    private Bitmap mBitmap;
    private TextureView surfaceView;
    private Camera camera;
    /**
     * Preview size chosen by getOptimalPreviewSize; doScreenshot sizes its bitmap from it.
     */
    private Camera.Size mPreviewSize;
    /**
     * Static, so a restarted activity puts the previous camera's settings (exposure, flash, focus
     * mode, preview size) on the newly opened camera; swapCamera clears it so the other camera
     * starts from its own defaults.
     */
    private static Camera.Parameters mParameters;
    private Context ctx;
    /**
     * Request code for the camera permission; onRequestPermissionsResult restarts the activity
     * when it is granted.
     */
    private final int REQUEST_CODE = 101;
    //conf cam
    private boolean cam_config = false, have_permi = false;
    /**
     * Shutter sound player, created when first needed by shootSound and released in onStop.
     */
    private MediaPlayer sound_mp = null;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Full-screen window without an action bar; Container.currentActivity is set and
        // Ads.showInterstitial called before init wires up the views.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN );
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_scale);
        //ads
        AudienceNetworkAds.initialize(this);
        Container.currentActivity = this;
        Ads.showInterstitial(this);
        init();
    }

    /**
     * Reads the saved 180° flip, checks the camera permission and wires the seek bar, tap-to-focus
     * and zoom buttons. The surface listener is attached only when the permission is held, so
     * without it no camera is opened; after a grant, onRequestPermissionsResult restarts the
     * activity to come back here.
     */
    private void init()
    {
        ctx = this;
        // rotate
        SharedPreferences rot = ctx.getSharedPreferences("ROTATE", Context.MODE_PRIVATE);
        // A stored 0 means no flip and any other value flips by 180° through Helpers.rotate, which
        // every setDisplayOrientation call adds.
        int rot_int =  rot.getInt("ROTATE", 0);
        if(rot_int == 0)
            Helpers.rotate = 0;
        else
            Helpers.rotate = 180;
        //permission from android 6
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            int permissionCheck = checkSelfPermission(Manifest.permission.CAMERA);

            if(permissionCheck != PackageManager.PERMISSION_GRANTED)
            {
                // Only the request is made here; the surface listener stays unset until the
                // restart that follows a grant.
                requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CODE);
            }
            else if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
            {
                surfaceView = findViewById(R.id.surface);
                surfaceView.setSurfaceTextureListener(this);
                have_permi = true;
            }
        }
        else
        {
            surfaceView = findViewById(R.id.surface);
            surfaceView.setSurfaceTextureListener(this);
            have_permi = true;
        }
        skbar = findViewById(R.id.brightness);
        skbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser)
            {
                // auto_change marks a callback caused by setSeekBarMinMax's own setMax or
                // setProgress, which must not change the exposure.
                if(auto_change)
                {
                    // do nothing
                }
                else
                {
                    // Progress 0 maps to the minimum compensation; for example progress 5 on a
                    // -12..12 range gives -7.
                    int value = light_min_max[0] + progress;
                    sk_progress = progress;
                    setExposureCompensation(value);
                }
                // Cleared after every callback, so one auto_change covers at most one callback.
                auto_change = false;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
                // do nothing
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                // do nothing
            }
        });
        surfaceView = findViewById(R.id.surface);
        surfaceView.setScaleX(1.00001f);
        surfaceView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, final MotionEvent event) {
                // Only the touch down starts a focus; returning true claims the rest of the
                // gesture for this view.
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    focusOnTouch(event);
                }
                return true;
            }
        });

        txt_scale = findViewById(R.id.textZoom);
        scale_s_img = findViewById(R.id.zoomS);
        scale_img = findViewById(R.id.zoom);
        // long press scale
        scale_s_img.setOnTouchListener(touchS);
        scale_img.setOnTouchListener(touch);
    }

    /**
     * Focuses on the tapped point when the camera supports focus areas, otherwise runs a plain
     * autofocus. Any exception, such as from a closed camera or one that cannot focus, is caught
     * here, so it does not propagate.
     */
    private void focusOnTouch(MotionEvent event)
    {
        try
        {
            if (camera != null )
            {
                Camera.Parameters parameters = camera.getParameters();
                // Reads a fresh copy of the parameters; the focus area goes into this copy, while
                // the focus mode is set on the shared mParameters.
                if (parameters.getMaxNumFocusAreas() > 0)
                {
                    Rect rect = calculateFocusArea(event.getX(), event.getY());
                    if(mParameters.getSupportedFocusModes().contains(
                            Camera.Parameters.FOCUS_MODE_AUTO))
                    {
                        mParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    }

                    List<Camera.Area> meteringAreas = new ArrayList<>();
                    // A single area with weight 800 on the camera's 1..1000 weight scale.
                    meteringAreas.add(new Camera.Area(rect, 800));
                    parameters.setFocusAreas(meteringAreas);
                    camera.setParameters(parameters);
                    camera.autoFocus(autoFocusCallback);
                }
                else
                {
                    camera.autoFocus(autoFocusCallback);
                }
            }
        }
        catch (Exception ignored){}
    }

    /**
     * Maps a touch in view pixels to the camera's -1000..1000 coordinate space and builds a
     * FOCUS_AREA_SIZE square there. For example, a tap at the centre of a 1080-pixel-wide view
     * maps to 0, which clamp turns into a left edge of -150, so the box spans -150..150.
     */
    private Rect calculateFocusArea(float x, float y) {
        int left = clamp(Float.valueOf((x / surfaceView.getWidth()) * 2000 - 1000).intValue(), FOCUS_AREA_SIZE);
        int top = clamp(Float.valueOf((y / surfaceView.getHeight()) * 2000 - 1000).intValue(), FOCUS_AREA_SIZE);
        return new Rect(left, top, left + FOCUS_AREA_SIZE, top + FOCUS_AREA_SIZE);
    }

    /**
     * Returns the left or top edge of a FOCUS_AREA_SIZE box centred on the coordinate. When half
     * the box would pass the ±1000 bound, the box is pinned inside it instead. For example, -1000
     * becomes -1000 and 1000 becomes 700.
     */
    private int clamp(int touchCoordinateInCameraReper, int focusAreaSize) {
        int result;
        if (Math.abs(touchCoordinateInCameraReper)+focusAreaSize/2>1000){
            if (touchCoordinateInCameraReper>0){
                result = 1000 - focusAreaSize;
            } else {
                result = -1000;
            }
        } else{
            result = touchCoordinateInCameraReper - focusAreaSize/2;
        }
        return result;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch(requestCode)
        {
            case REQUEST_CODE:
            {
                // Restarting runs init again with the permission held, so the surface listener is
                // attached and the camera opens. A denial leaves the activity without a preview.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    have_permi = true;
                    finish();
                    startActivity(getIntent());
                }
            }
            return;
            ///////////////
            case REQUEST_WRITE_STORAGE:
            {
                // Saves the picture the user asked for before the permission dialog appeared.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    doScreenshot();
                }
            }
            return;
        }
    }

    /**
     * Shows the return interstitial before finishing, then cancels pending zoom steps so the
     * static handler stops running this activity's runnable.
     */
    @Override
    public void onBackPressed()
    {
        Ads.showReturnInterstitial(this);
        super.onBackPressed();

        if(handlerRunning)
            handler.removeCallbacks(runnable);
    }

    /**
     * One zoom step: moves the scale 0.1 in the chosen direction, applies it as a matrix around
     * the view centre, updates the label and reposts itself every 30 ms until a button release
     * removes it. Zooming out leaves the scale alone once the counter is 1, so it stays at 1.0 or
     * above while the loop keeps running. The loop also ends once camera is null, because nothing
     * reposts it then.
     */
    private final Runnable runnable = new Runnable()
    {
        public void run()
        {
            if(camera != null)
            {
                if (up_or_down)
                {
                    pressedCounter++;

                    biggerX += 0.10;
                    biggerY += 0.10;

                    int centerX = surfaceView.getWidth() / 2;
                    int centerY = surfaceView.getHeight() / 2;

                    Matrix matrix = new Matrix();
                    // Scaling around the centre keeps the middle of the preview fixed while the
                    // edges move out of the view.
                    matrix.setScale(biggerX, biggerY, centerX, centerY);
                    surfaceView.setTransform(matrix);
                    prev_no = true;
                }
                else
                {
                    if(pressedCounter > 1)
                    {
                        pressedCounter--;

                        biggerX -= 0.10;
                        biggerY -= 0.10;

                        int centerX = surfaceView.getWidth() / 2;
                        int centerY = surfaceView.getHeight() / 2;

                        Matrix matrix = new Matrix();
                        matrix.setScale(biggerX, biggerY, centerX, centerY);
                        surfaceView.setTransform(matrix);
                        prev_no = true;
                    }
                }
                setText(pressedCounter);

                handler.postDelayed(this, 30);
            }
        }
    };

    /**
     * Zoom-in button: a press takes the once_only lock, shows the pressed image and starts the
     * loop after 1 ms; its release restores the image, cancels the loop and frees the lock.
     * v.onTouchEvent(event) still gives the view its normal touch handling.
     */
    private View.OnTouchListener touch = new View.OnTouchListener() {@Override
    public boolean onTouch(View v, MotionEvent event) {v.onTouchEvent(event);if (event.getAction() == MotionEvent.ACTION_UP)
    {if(once_only)
    {
        // A release is ignored while the zoom-out button holds the lock.
        if(scale_up)
        {
            scale_img.setImageResource(R.drawable.scaleup);
            handler.removeCallbacks(runnable);
            handlerRunning=false;
            once_only=false;
            scale_up=false;
        }
    }}
    else if (event.getAction()==MotionEvent.ACTION_DOWN)
    {
        if(!once_only)
        {
            once_only=true;
            scale_up=true;
            scale_img.setImageResource(R.drawable.scaleupclicked);
            up_or_down=true;
            handler.postDelayed(runnable, 1);
            handlerRunning=true;
        }
    }
        return true;
    }};

    /**
     * Zoom-out counterpart of touch, sharing the same handler, runnable and once_only lock, with
     * up_or_down set to false.
     */
    private View.OnTouchListener touchS = new View.OnTouchListener() {@Override
    public boolean onTouch(View v, MotionEvent event) {v.onTouchEvent(event);if (event.getAction() == MotionEvent.ACTION_UP)
    {if(once_only)
    {if(scale_down)
    {
        scale_s_img.setImageResource(R.drawable.scaledown);
        handler.removeCallbacks(runnable);
        handlerRunning=false;
        once_only=false;
        scale_down=false;
    }}}
    else if(event.getAction()==MotionEvent.ACTION_DOWN)
    {
        if(!once_only)
        {
            once_only=true;
            scale_down=true;
            scale_s_img.setImageResource(R.drawable.scaledownclicked);
            up_or_down=false;
            handler.postDelayed(runnable,1);
            handlerRunning=true;
        }
    }
        return true;
    }};

    //////////////////////////////////////////////
    // text
    public void setText(int zoom)
    {
        // Builds the label as a small "x", a space and the step count in larger text, for example
        // "x 3" with the x at 18 dp and the 3 at 40 dp.
        String number=  zoom + "";
        SpannableString numberText = new SpannableString(number);
        numberText.setSpan(new AbsoluteSizeSpan(40,true), 0, number.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        String times = "x";
        SpannableString timesText = new SpannableString(times);
        timesText.setSpan(new AbsoluteSizeSpan(18,true), 0, times.length(),Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        CharSequence finalText = TextUtils.concat(timesText, " ", numberText);
        txt_scale.setText(finalText);
    }
    // seek bar brightness
    private int[] light_min_max = new int[2];
    /**
     * True once this instance has read the camera's exposure range, so onResume can set up the bar
     * again.
     */
    private boolean light_ok = false;
    private boolean auto_change = false, scaled = false;
    /**
     * The seek bar runs from 0 to max, and exposure = min + progress. Both branches give max - min.
     * For example, a range of -12 to 12 gives a bar max of 24, and the centre progress of 12 gives
     * exposure 0. auto_change makes the listener ignore the one callback caused by these
     * programmatic changes. On the first start the bar is centred; after that the saved
     * sk_progress is restored.
     */
    public void setSeekBarMinMax()
    {
        if(light_min_max[0] >= 0)
        {
            auto_change = true;
            skbar.setMax(light_min_max[1] - light_min_max[0]);
        }
        else
        {
            auto_change = true;
            skbar.setMax(light_min_max[1] + Math.abs(light_min_max[0]));
        }

        skbar.setVisibility(View.VISIBLE);

        if(start_first)
        {
            start_first = false;
            skbar.setProgress(skbar.getMax() / 2);
        }
        else
        {
            skbar.setProgress(sk_progress);
        }
        auto_change = false;
    }

    /**
     * Restores the bar, clears stale zoom-button state, shows the current zoom, reapplies the
     * stored scale after layout and replaces the orientation listener. Clearing the button flags
     * lets the next press start the zoom loop even if a release was missed while paused.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        if(light_ok)
        {
            setSeekBarMinMax();
        }
        once_only = false;
        scale_up = false;
        scale_down = false;
        setText(pressedCounter);
        // Width and height are 0 before layout, so the stored scale is applied in a one-shot
        // layout listener that removes itself on its first call.
        surfaceView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        // removeOnGlobalLayoutListener exists from API 16; older versions use the
                        // deprecated name.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            surfaceView.getViewTreeObserver()
                                    .removeOnGlobalLayoutListener(this);
                        } else {
                            surfaceView.getViewTreeObserver()
                                    .removeGlobalOnLayoutListener(this);
                        }


                        int centerX = surfaceView.getWidth() / 2;
                        int centerY = surfaceView.getHeight() / 2;

                        Matrix matrix = new Matrix();
                        matrix.setScale(biggerX, biggerY, centerX, centerY);
                        surfaceView.setTransform(matrix);
                    }

                });

        //change orientation for preview
        if(orie != null)
            orie.disable();
        // Rebuilt on each resume; every event re-reads the display rotation and, while a preview
        // runs, sets the preview orientation again.
        orie = new OrientationEventListener(this)
        {
            @Override
            public void onOrientationChanged(int orientation)
            {
                try {
                    if(camera != null)
                    {
                        //returns an int that represents the current rotation of the device from the device's natural rotation.
                        int rotation = getWindowManager().getDefaultDisplay().getRotation();

                        // Same mapping as in onSurfaceTextureAvailable: the display rotation
                        // becomes degrees, which picks the preview orientation.
                        degrees = 0;

                        switch (rotation) {
                            case Surface.ROTATION_0:
                                degrees = 0;
                                break;

                            case Surface.ROTATION_90:
                                degrees = 90;
                                break;

                            case Surface.ROTATION_180:
                                degrees = 180;
                                break;
                            case Surface.ROTATION_270:
                                degrees = 270;
                                break;
                        }
                        // if camera is running
                        if (previewOn) {
                            // Portrait always uses 90 plus the flip. In landscape, rotation 270
                            // uses (180 + flip) mod 360, which is 0 when flipped, and every other
                            // case, including 90 after 270, uses the flip alone.
                            if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                                camera.setDisplayOrientation(90 + Helpers.rotate);
                            }
                            else if(degrees == 90 && prevDegree == 270)
                            {
                                camera.setDisplayOrientation(0 + Helpers.rotate);
                            }
                            else if(degrees == 270)
                            {
                                camera.setDisplayOrientation((180 + Helpers.rotate) % 360);
                            }
                            else
                            {
                                camera.setDisplayOrientation(0 + Helpers.rotate);
                            }

                            prevDegree = degrees;
                        }
                    }

                }
                catch (Exception ignored){}
            }
        };
        // the surface stays when only a pause came between, so its callback won't enable the new one
        if(previewOn)
            orie.enable();

        try
        {
            if(!Container.hc.equals(""))
            {
                if(!Container.lastActivity.equals(this.getClass().getSimpleName())) //only if is done from another activity
                {
                    // lastActivity is set before doHC, so later resumes of this same activity skip
                    // the call.
                    Container.lastActivity = this.getClass().getSimpleName();
                    Container.doHC(Container.lastActivity);
                }
            }
        }
        catch(Exception ignored)
        {
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Clearing cam_config makes the next surface setup read the parameters and choose the
        // preview size again.
        cam_config = false;

        // Stops the zoom loop so it does not step while the activity is not shown.
        if(handlerRunning)
            handler.removeCallbacks(runnable);

        try
        {
            // Switches the flash off on leaving so the torch does not stay lit; light is cleared
            // even if that fails.
            if(light && camera != null && getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH))
            {
                mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);

                camera.setParameters(mParameters);
                camera.startPreview();
            }
            light = false;
        }
        catch(Exception ignored)
        {
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Nothing is added to the bundle; the state that must survive a restart lives in static
        // fields.
        super.onSaveInstanceState(outState);
    }

    /**
     * Same cleanup as onPause, for when the activity stops without a pause being enough. It also
     * releases the shutter sound's player, which shootSound creates again when needed.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        cam_config = false;

        if(handlerRunning)
            handler.removeCallbacks(runnable);

        try {
            if (light && camera != null && getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);

                camera.setParameters(mParameters);
                camera.startPreview();
            }
            light = false;
        }
        catch (Exception ignored){}

        if (sound_mp != null)
            sound_mp.release();
        sound_mp = null;
    }

    /**
     * Info dialog whose OK button only closes it; review and reviewb show it once LAUNCHES is 1.
     */
    public void alertF()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.app_info1title));
        builder.setMessage(getString(R.string.app_info3msg));
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which) {
            }
        })
                .show();

    }
    /**
     * Error dialog that back or an outside touch cannot dismiss; OK moves the task to the
     * background and ends the process, which also clears all static state.
     */
    public void alertE()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.app_info1title));
        builder.setMessage(getString(R.string.app_info1msg));

        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which) {
                ScaleActivity.this.moveTaskToBack(true);
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(1);
                exc_first = false;
            }
        }).show();
    }

//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
///////////CAMERA PREVIEW
/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, final int width, final int height)
    {
        // Runs each time the surface appears: opens the camera, applies saved parameters, sets the
        // orientation, and on an unconfigured pass reads the exposure range and picks the preview
        // size before starting the preview. Any exception ends in the one-time error dialog.
        if(have_permi)
        {
            try {
                try
                {
                    // Helpers.c_prev is the camera index; if index 1 fails to open, index 0 is
                    // tried and kept for later starts. If index 0 fails, nothing is retried.
                    camera = Camera.open(Helpers.c_prev);
                }
                catch (Exception e)
                {
                    if (Helpers.c_prev == 1)
                    {
                        Helpers.c_prev = 0;
                        camera = Camera.open(Helpers.c_prev);
                    }
                }

                // mParameters survives from an earlier instance, so a restart puts the same
                // settings on the new camera and shows the stored zoom.
                if (mParameters != null)
                {
                    camera.setParameters(mParameters);
                    setText(pressedCounter);
                }

                // Same orientation rules as the orientation listener, applied once before the
                // preview starts; the listener is then enabled to follow later rotations.
                int rotation = getWindowManager().getDefaultDisplay().getRotation();
                degrees = 0;
                switch (rotation)
                {
                    case Surface.ROTATION_0:
                        degrees = 0;
                        break;

                    case Surface.ROTATION_90:
                        degrees = 90;
                        break;

                    case Surface.ROTATION_180:
                        degrees = 180;
                        break;

                    case Surface.ROTATION_270:
                        degrees = 270;
                        break;
                }

                if(getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE)
                {
                    camera.setDisplayOrientation(90 + Helpers.rotate);
                }
                else if(degrees == 90 && prevDegree == 270)
                {
                    camera.setDisplayOrientation(0 + Helpers.rotate);
                }
                else if(degrees == 270)
                {
                    camera.setDisplayOrientation((180 + Helpers.rotate) % 360);
                }
                else
                {
                    camera.setDisplayOrientation(0 + Helpers.rotate);
                }

                prevDegree = degrees;
                orie.enable();

                if(camera == null) {return;}

                // Keeps the newest preview frame in byteArray; frames that arrive while
                // mParameters is null are dropped.
                camera.setPreviewCallback(new Camera.PreviewCallback() {
                    @Override
                    public void onPreviewFrame(byte[] data, Camera cam)
                    {
                        //img
                        if(mParameters == null) {return;}
                        byteArray = data;
                    }
                });

                // When this instance already ran a preview and no zoom step has run since the last
                // pass, the preview is stopped before it is set up again.
                if (previewOn)
                {
                    if(!prev_no)
                        camera.stopPreview();
                }

                prev_no = false;

                // Only an unconfigured pass reads the parameters, fills the exposure range, sets
                // up the bar and chooses the preview size. cam_config becomes true only when a
                // size was found, so a null size repeats this on the next pass.
                if (!cam_config)
                {
                    mParameters = camera.getParameters();
                    light_min_max[0] = mParameters.getMinExposureCompensation();
                    light_min_max[1] = mParameters.getMaxExposureCompensation();
                    
                    light_ok = true;

                    // The range has to be filled before setSeekBarMinMax, which derives the bar
                    // maximum from it.
                    setSeekBarMinMax();
                    try
                    {
                        if (mParameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO))
                            mParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    }
                    catch(Exception ignored)
                    {
                    }

                    mPreviewSize = getOptimalPreviewSize(mParameters.getSupportedPreviewSizes(), width,
                            height);

                    if (mPreviewSize != null)
                    {
                        mParameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
                        camera.setParameters(mParameters);
                        scaled = false;
                        cam_config = true;
                    }
                }

                try
                {
                    // A failed texture attach shows the error dialog once, but startPreview below
                    // is still called.
                    camera.setPreviewTexture(surface);
                } catch (IOException t)
                {
                    t.printStackTrace();
                    if(!exc_first)
                    {
                        exc_first = true;
                        alertE();
                    }
                }

                camera.startPreview();
                previewOn = true;
            }
            catch (Exception e)
            {
                if(!exc_first)
                {
                    exc_first = true;
                    alertE();
                }
            }
        }// permission
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
    {
        // Detaches the frame callback and stops the preview before releasing, and returns true so
        // the TextureView releases the SurfaceTexture itself.
        try
        {
            // swapCamera has already released the camera and cleared the field
            if(have_permi && camera != null)
            {
                orie.disable();
                camera.setPreviewCallback(null);
                camera.stopPreview();
                previewOn = false;
                camera.release();
            }
        }
        catch(Exception e){if(!exc_first){exc_first = true;alertE();}}

        return true;
    }

    /**
     * Picks a preview size for the new texture dimensions and restarts the preview with it; on any
     * exception the old size stays.
     */
    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
    {
        try
        {
            if (camera != null)
            {
                mPreviewSize = getOptimalPreviewSize(mParameters.getSupportedPreviewSizes(), width,
                        height);
                if (mPreviewSize != null)
                {
                    mParameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
                    camera.stopPreview();
                    camera.setParameters(mParameters);
                    scaled = false;
                    camera.startPreview();
                }
            }
        }
        catch(Exception ignored)
        {
        }
    }

    /**
     * The result of each autofocus is not used.
     */
    private Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback()
    {
        @SuppressWarnings("unused")
        @Override
        public void onAutoFocus(boolean success, Camera cam)
        {
        }
    };



    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface)
    {
    }

    /////////////////////////////////////////////////
    public Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int width, int height)
    {
        // Picks the supported size whose aspect ratio is within 0.05 of the texture's and whose
        // height is nearest targetHeight while fitting inside the window; if none fits, the
        // nearest height is taken with no other check. A null or empty list gives null, and
        // callers then keep the current preview size.
        if (sizes == null) return null;

        Camera.Size optimalSize = null;

        double ASPECT_TOLERANCE = 0.05;

        double targetRatio = (double) width/ height;

        int targetHeight;
        // find size
        int x = getWindow().getDecorView().getWidth();
        int y = getWindow().getDecorView().getHeight();

        // In portrait the decor width and height are swapped, so x holds the decor height and y
        // the decor width. targetHeight is taken from x after the swap. The preview turns 90°
        // there, so the texture's ratio is turned too, to compare with the camera's sizes.
        if(getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE)
        {
            targetRatio = (double) height / width;
            targetHeight = x;
            x = y;
            y = targetHeight;
        }
        targetHeight = x;
        double minDiff = Double.MAX_VALUE;

        // For example, portrait with a 1080x1920 window and texture: targetRatio is 1920/1080 ≈
        // 1.78, targetHeight is 1920, and only 16:9 sizes at most 1080 wide pass, so 960x540 wins
        // over 640x360 because 540 is nearer 1920. On equal distance the earlier size stays.
        for (Camera.Size size : sizes)
        {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
            if (Math.abs(size.height - targetHeight) < minDiff && size.width <= y && size.height <= x)
            {
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }

        // Fallback when no size matches both the ratio and the window bounds.
        if (optimalSize == null)
        {
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size: sizes)
            {
                if (Math.abs(size.height - targetHeight) < minDiff)
                {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }

        return optimalSize;
    }

    /**
     * Shows the NoteDia dialog only the first time: LAUNCHES is set to 1 before showing it, and
     * every later call shows alertF instead.
     */
    public void reviewb(View v)
    {
        try
        {
            SharedPreferences prefs = ctx.getSharedPreferences("RATER", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            int rated = prefs.getInt("LAUNCHES", 0);

            if(rated != 1)
            {
                editor.putInt("LAUNCHES",1).commit();
                NoteDia dialog = new NoteDia(this, ctx);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
            else
            {
                alertF();
            }
        }
        catch (Exception ignored){}
    }
    ////////
    public void review(View v)
    {
        // Opens the market details link for this package while LAUNCHES is not 1, and only if some
        // activity can handle it; once reviewb has set LAUNCHES to 1, alertF is shown instead.
        // This method never changes LAUNCHES.
        try
        {
            SharedPreferences prefs = ctx.getSharedPreferences("RATER", Context.MODE_PRIVATE);
            int rated = prefs.getInt("LAUNCHES", 0);
            if(rated != 1)
            {
                Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + this.getPackageName()));

                if (goToMarket.resolveActivity(this.getPackageManager()) != null)
                    this.startActivity(goToMarket);

            }
            else
            {
                alertF();
            }
        }
        catch (Exception ignored){}
    }

    /**
     * From Android 6 the storage permission is requested first and onRequestPermissionsResult
     * saves the picture after a grant; when it is already granted, the camera permission must also
     * be held. Older versions save right away.
     */
    public void screenshot(View v)
    {
        try
        {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                if(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_STORAGE);
                }
                else if(checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                {
                    doScreenshot();
                }
            }
            else
            {
                doScreenshot();
            }
        }
        catch (Exception ignored){}
    }

    /**
     * Plays the shutter sound, grabs the texture's current image at the preview size, keeps the
     * zoomed centre and writes it as a full-quality JPEG into a folder named after the app under
     * Pictures. Any exception, including one raised when no preview size has been chosen yet,
     * shows the failure toast.
     */
    public void doScreenshot()
    {
        try
        {
            shootSound();
            Bitmap b;

            // In portrait the preview is turned 90°, so the preview size's width and height swap.
            if(getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE)
            {
                b = surfaceView.getBitmap(mPreviewSize.height, mPreviewSize.width);
            }
            else
            {
                b = surfaceView.getBitmap(mPreviewSize.width, mPreviewSize.height);
            }

            // Keeps the centre 1/biggerX by 1/biggerY of the image. For example, a 1920x1080 grab
            // at scale 2.0 keeps 960x540 starting at (480, 270).
            float widthD = b.getWidth() / biggerX;
            float heightD = b.getHeight() / biggerY;

            b = Bitmap.createBitmap(b, (int)((b.getWidth() - widthD) / 2), (int)((b.getHeight() - heightD) / 2), (int) (widthD), (int) (heightD));

            // The crop is drawn onto a new bitmap of the same size and config, which is the one
            // compressed and saved.
            Bitmap bmOverlay = Bitmap.createBitmap(b.getWidth(), b.getHeight(), b.getConfig());
            Canvas canvas = new Canvas(bmOverlay);
            Paint paint = new Paint();
            paint.setAntiAlias(true);

            canvas.drawBitmap(b, new Matrix(), paint);
            String root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
            File myDir = new File(root + "/" + getString(R.string.app_name));
            myDir.mkdirs();
            // The name uses a random number from 0 to 9999. While a file has that name, the number
            // counts up, so no earlier picture is overwritten.
            int n = new Random().nextInt(10000);
            File file = new File(myDir, "Image-" + n + ".jpg");

            while (file.exists())
            {
                file = new File(myDir, "Image-" + ++n + ".jpg");
            }
            try (FileOutputStream out = new FileOutputStream(file))
            {
                bmOverlay.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
            }

            // The media scan registers the file with the gallery. A failed write goes to the outer
            // catch and its failure toast instead.
            MediaScannerConnection.scanFile(this, new String[] {file.toString()}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {

                        }
                    });

            Toast.makeText(this, getString(R.string.app_imgsafe), Toast.LENGTH_LONG).show();
            if(bmOverlay != null) {
                try {
                    // The saved bitmap is recycled once written.
                    bmOverlay.recycle();
                }
                catch (Exception ignored){}
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.app_imgsafe1), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Applies a value only when a camera is open, the maximum compensation is above 0, and the
     * value lies within min..max. Anything else is dropped silently. For example, 13 on a -12..12
     * range is ignored.
     */
    public void setExposureCompensation(int val)
    {
        try
        {
            if(camera != null && light_min_max[1] > 0 && val <= light_min_max[1] && val >= light_min_max[0])
            {
                mParameters.setExposureCompensation(val);
                camera.setParameters(mParameters);
                camera.startPreview();
            }
        }
        catch(Exception ignored){}
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // For configuration changes this activity receives itself, it restarts instead of
        // adjusting, so layout, preview size and orientation are built fresh while static fields
        // keep the zoom and exposure.
        super.onConfigurationChanged(newConfig);
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    /**
     * Toggles torch mode on the shared parameters and restarts the preview. light flips on every
     * call that does not throw, including when there is no camera or no flash feature.
     */
    public void torch(View v)
    {
        try {
            if (light) {
                if (camera != null && getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                    mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);

                    camera.setParameters(mParameters);
                    camera.startPreview();
                }

            } else {
                if (camera != null && getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                    mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);

                    camera.setParameters(mParameters);
                    camera.startPreview();
                }
            }
            light = !light;
        }
        catch (Exception ignored){}
    }

    /**
     * Switches between camera indexes 0 and 1, with any other value going to 0, by releasing the
     * current camera and restarting the activity, which then opens the new index. The static zoom
     * and exposure state is reset and mParameters cleared, so the other camera starts at scale 1.0
     * with a centred bar and its own parameters.
     */
    public void swapCamera(View v)
    {
        try
        {
            if(have_permi)
            {
                try {
                    // The torch goes off before the switch; light is cleared even when that fails.
                    if (light && camera != null && getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                        mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);

                        camera.setParameters(mParameters);
                        camera.startPreview();
                    }
                    light = false;
                } catch (Exception ignored) {
                }
                if (Helpers.c_prev == 0) {
                    Helpers.c_prev = 1;
                } else {
                    Helpers.c_prev = 0;
                    light = false;
                }

                orie.disable();
                camera.setPreviewCallback(null);
                camera.stopPreview();
                previewOn = false;
                camera.release();
                camera = null;

                cam_config = false;

                mParameters = null;

                pressedCounter = 1;
                biggerX = 1.0f;
                biggerY = 1.0f;
                light_ok = false;

                sk_progress = 0;

                start_first = true;
                auto_change = false;

                Intent intent = getIntent();
                finish();
                startActivity(intent);
            }
        }
        catch(Exception ex)
        {
        }

    }

    /**
     * Plays only when the notification volume is above 0. The player is created when needed and
     * reused until the activity stops, and stays silent if it cannot be created.
     */
    public void shootSound()
    {
        try
        {
            AudioManager audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            int volume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);

            if (volume != 0)
            {
                if (sound_mp == null)
                    sound_mp = MediaPlayer.create(ctx, Uri.parse("file:///system/media/audio/ui/camera_click.ogg"));
                if (sound_mp != null)
                    sound_mp.start();
            }
        }
        catch(Exception ignored)
        {
        }
    }

    public void swap(View v)
    {
        try
        {
            // Toggles the stored 180° flip and Helpers.rotate, then reapplies the display
            // orientation right away with the same rules as the orientation listener, using the
            // last degrees and prevDegree. init reads the stored value on the next start.
            SharedPreferences rot = ctx.getSharedPreferences("ROTATE", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = rot.edit();
            int rot_int =  rot.getInt("ROTATE", 0);

            if(rot_int == 0)
            {
                editor.putInt("ROTATE", 1).commit();
                Helpers.rotate = 180;
            }
            else
            {
                editor.putInt("ROTATE", 0).commit();
                Helpers.rotate = 0;
            }

            if(getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE)
            {
                if(camera != null)
                    camera.setDisplayOrientation(90 + Helpers.rotate);
            }
            else if(degrees == 90 && prevDegree == 270)
            {
                if(camera != null)
                    camera.setDisplayOrientation(0 + Helpers.rotate);
            }
            else if(degrees == 270)
            {
                if(camera != null)
                {
                    camera.setDisplayOrientation((180 + Helpers.rotate) % 360);
                }
            }
            else
            {
                if(camera != null)
                    camera.setDisplayOrientation(0 + Helpers.rotate);
            }
        }
        catch(Exception ignored){}
    }
}
