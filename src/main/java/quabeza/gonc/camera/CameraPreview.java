/*
 * A SurfaceView that holds no camera of its own. Once its surface exists, it asks the CameraHelper
 * for the current camera, points that camera at the surface and starts the preview, and it stops
 * the preview when the surface goes away.
 */
package quabeza.gonc.camera;

import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

import quabeza.gonc.MainService;

/**
 * Shows the live preview of the CameraHelper's camera on its surface.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private final String       TAG = getClass().getSimpleName();
    private       CameraHelper mCameraHelper;

    public CameraPreview(MainService mainService, CameraHelper cameraHelper) {
        super(mainService);
        mCameraHelper = cameraHelper;
        // This registration is what makes the surface callbacks below run.
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Fetched on every call, so after a switch the newly opened camera is used; if the helper
        // holds no camera, nothing happens.
        Camera camera = mCameraHelper.getCamera();
        if (camera == null) return;
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            // The failure is only logged, and the surface stays blank.
            Log.e(TAG, "unable to show the preview: " + e.getMessage());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Camera camera = mCameraHelper.getCamera();
        // Only stops the preview; releasing the camera is left to the helper.
        if (camera != null) camera.stopPreview();
    }
}
