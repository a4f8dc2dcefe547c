/*
 * Keeps one floating window, inflated once in onCreate, that is added to and removed from the
 * WindowManager, while CameraHelper owns the camera and the preview placed in camera_container.
 * openPreview adds the window and asks the helper to attach; closePreview removes the window,
 * resets the torch state and asks the helper to detach. The static mMainService gives other code
 * the running instance from onCreate until onDestroy. A screen-state receiver is registered in
 * onCreate and unregistered in onDestroy. The buttons share one click handler that routes by view
 * id.
 */
package quabeza.gonc;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import quabeza.gonc.camera.CameraHelper;
import quabeza.gonc.camera.CameraTouchListener;
import quabeza.gonc.interfaces.CameraCallback;
import quabeza.gonc.utils.ScreenChecker;

/**
 * Shows the camera preview in a small window floating over other apps, with its shutter, torch
 * and switch-camera buttons. Starting the service opens the preview.
 */
public class MainService extends Service implements CameraCallback, View.OnClickListener {

    /**
     * Set in onCreate and cleared in onDestroy, so getmMainService returns null whenever no
     * instance is alive.
     */
    private static MainService mMainService;

    /**
     * Guards openPreview and closePreview, so the window is added or removed at most once per
     * change; adding a view the WindowManager already holds would throw.
     */
    public boolean                    isPreviewOpen;
    /**
     * Never written in this class; the tests read it to see whether the camera is held.
     */
    public boolean                    isCamOpen;
    /**
     * Handed to activateFlashLight as the current torch state; torchOff resets it.
     */
    public boolean                    isFlashOn;
    public WindowManager              mWindowManager;
    public WindowManager.LayoutParams root_layout_params;
    public View                       root_layout;
    public View                       preview_holder_layout;
    // the edge that root_layout_params.x counts from
    public String                     mServiceSide = "left";
    public CameraHelper               mCameraHelper;

    private SharedPreferences   sp;
    private ScreenStateReceiver mScreenStateReceiver;
    private ImageButton         ib_flash;

    public static MainService getmMainService() {
        return mMainService;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mMainService = this;
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics(metrics);
        // A static value, so it keeps the height measured when the service was last created.
        ScreenChecker.SCREEN_H = metrics.heightPixels;

        // Inflated with no parent, because the WindowManager becomes the parent when the view is
        // added.
        root_layout = LayoutInflater.from(this).inflate(R.layout.floating_camera, null);
        preview_holder_layout = root_layout.findViewById(R.id.preview_holder);
        // TYPE_PHONE draws the window over other apps, and FLAG_NOT_FOCUSABLE leaves key input
        // with the app underneath.
        root_layout_params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                                                            WindowManager.LayoutParams.WRAP_CONTENT,
                                                            WindowManager.LayoutParams.TYPE_PHONE,
                                                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                                                            PixelFormat.TRANSLUCENT);
        // With TOP|LEFT, x and y are pixel offsets from the top-left corner; openPreview resets
        // them, and a drag changes them.
        root_layout_params.gravity = Gravity.TOP | Gravity.LEFT;

        sp = PreferenceManager.getDefaultSharedPreferences(this);
        // The helper gets the container that holds its preview, plus the preferences where this
        // class stores last_camera_id.
        mCameraHelper = new CameraHelper(this,
                                         root_layout.findViewById(R.id.camera_container),
                                         sp);
        // The tests show that a drag on the holder moves the window and a fling off an edge closes
        // the preview.
        preview_holder_layout.setOnTouchListener(new CameraTouchListener(this));
        ib_flash = root_layout.findViewById(R.id.ib_flash);
        ib_flash.setOnClickListener(this);
        root_layout.findViewById(R.id.b_shutter).setOnClickListener(this);
        root_layout.findViewById(R.id.b_switch).setOnClickListener(this);

        mScreenStateReceiver = new ScreenStateReceiver(this);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(mScreenStateReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start; while the window is already open, the isPreviewOpen guard turns it
        // into a no-op.
        openPreview();
        // If the process is killed, the system does not recreate the service until something
        // starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only ever started.
        return null;
    }

    @Override
    public void onDestroy() {
        // Pairs with registerReceiver in onCreate; a receiver left registered would be leaked.
        unregisterReceiver(mScreenStateReceiver);
        // Releases the camera through the helper's detach step, or returns early if the window is
        // already closed.
        closePreview();
        mMainService = null;
        super.onDestroy();
    }

    public void openPreview() {
        if (isPreviewOpen) return;
        // Every open puts the window back at the top-left corner, wherever an earlier drag left
        // it.
        root_layout_params.x = 0;
        root_layout_params.y = 0;
        // The window is added before the attach step, so the helper places its preview into a view
        // hierarchy that is already attached.
        mWindowManager.addView(root_layout, root_layout_params);
        isPreviewOpen = true;
        mCameraHelper.startAttachingProcess();
    }

    public void closePreview() {
        if (!isPreviewOpen) return;
        // Order: the window goes first, then the torch state, then the helper releases the camera.
        mWindowManager.removeView(root_layout);
        isPreviewOpen = false;
        torchOff();
        mCameraHelper.startDetachingProcess();
    }

    @Override
    public void cameraOpened(boolean opened) {
        // A failed open does nothing here, so the window stays up with an empty container, as the
        // camera-in-use test expects.
        if (opened) mCameraHelper.startAttachingProcess();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.b_shutter:
                mCameraHelper.take_picture();
                break;
            case R.id.ib_flash:
                // Returns the icon to show, or 0 to leave the icon unchanged, for example on the
                // front camera.
                int drawableId = mCameraHelper.activateFlashLight(isFlashOn);
                if (drawableId != 0) ib_flash.setImageResource(drawableId);
                break;
            case R.id.b_switch:
                // Anything other than the back camera maps to the back camera. Example: current 0
                // (back) gives 1 (front); current 1 gives 0.
                int otherCameraId = mCameraHelper.getCurrentCameraId() == Camera.CameraInfo.CAMERA_FACING_BACK
                                    ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
                // Stored before the detach, so the attach that follows opens the other camera.
                sp.edit().putInt("last_camera_id", otherCameraId).apply();
                torchOff();
                mCameraHelper.startDetachingProcess();
                // posted after the detach, which a direct attach would drop from the queue
                root_layout.post(new Runnable() {
                    @Override
                    public void run() {
                        mCameraHelper.startAttachingProcess();
                    }
                });
                break;
        }
    }

    // a released camera's torch is out
    private void torchOff() {
        isFlashOn = false;
        ib_flash.setImageResource(R.drawable.flashlight_off);
    }
}
