/*
 * Owns the camera for MainService's floating preview: opening, attaching a CameraPreview to the
 * container, detaching and releasing, orientation, torch, flash blinking and capture. Open, attach
 * and detach are queued as Runnables on one Handler, so they run in order on the thread that built
 * this object, and attach or detach first drops whatever is still queued. A capture goes through
 * takePicture, then onShutter for the sound and onPictureTaken, which closes the preview and
 * starts SavePhotoTask. That task reports back through finishSavingToFile, which hands the saved
 * path to Methods.startActivityWithPhoto. The open state is mirrored into MainService.isCamOpen,
 * which the attach step reads.
 */
package quabeza.gonc.camera;

import android.content.SharedPreferences;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;
import android.widget.FrameLayout;
import android.widget.Toast;

import quabeza.gonc.MainService;
import quabeza.gonc.R;
import quabeza.gonc.interfaces.CameraCallback;
import quabeza.gonc.interfaces.SavePhotoCallback;
import quabeza.gonc.utils.Methods;

public class CameraHelper implements Camera.PictureCallback,
                                     Camera.ShutterCallback,
                                     SavePhotoCallback {

    private final  String          TAG         = getClass().getSimpleName();
    private        MainService     mMainService;
    /**
     * Same object as this; lets inner Runnables pass the helper to CameraPreview.
     */
    private        CameraHelper    mCameraHelper;
    private        CameraPreview   mCameraPreview;
    private        FrameLayout     mCameraContainer;
    /**
     * Source of last_camera_id, the id that GetMyCamera opens.
     */
    private SharedPreferences sp;
    private int     currentCameraId;
    private String  mCurrentPhotoPath;
    /**
     * Bound to the Looper of the constructing thread, which must have one, since Handler() throws
     * otherwise.
     */
    private Handler mHandler;
    /**
     * Time in ms of the last accepted capture; starting it at construction also blocks captures in
     * the first 667 ms.
     */
    private long    lastClick;
    public Camera mCamera;

    public CameraHelper(MainService mainservice,
                        FrameLayout camera_container,
                        SharedPreferences sharedPreferences) {

        mMainService = mainservice;
        mCameraContainer = camera_container;
        sp = sharedPreferences;
        mCameraHelper = this;

        mHandler = new Handler();

        getCameraInstance();
        lastClick = System.currentTimeMillis();
    }

    public void getCameraInstance() {
        mHandler.post(new GetMyCamera(mMainService));
    }

    public void startAttachingProcess() {
        // Clearing the queue first drops any still-pending open, attach or detach, so the most
        // recent attach/detach request wins.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.post(new AttachCamera());
    }

    public void startDetachingProcess() {
        mHandler.removeCallbacksAndMessages(null);
        mHandler.post(new DetachCamera());
    }

    private class DetachCamera implements Runnable {
        @Override
        public void run() {
            Log.i(TAG, "detachCamera");

            mCameraContainer.removeView(mCameraPreview); // take the camera out
            mCameraPreview = null;
            if (mCamera != null) {
                mCamera.release(); // release the resources
                mCamera = null;
                mMainService.isCamOpen = false;
            }

            Log.w(TAG, "camera is :" + mCamera);
        }
    }

    private class AttachCamera implements Runnable {
        @Override
        public void run() {
            Log.i(TAG, "attachCamera");
            // getCameraInstance only queues the open behind this Runnable, so the isCamOpen check
            // below still sees the state from before that open.
            if (mCamera == null) getCameraInstance();
            if (mMainService.isCamOpen) {
                mCameraPreview = new CameraPreview(mMainService, mCameraHelper);
                setCameraDisplayOrientation();
                // View changes go through the container's own queue so they run on the view's
                // thread, and any old preview is removed before the new one is added.
                mCameraContainer.post(new Runnable() {
                    @Override
                    public void run() {
                        mCameraContainer.removeAllViews();
                        mCameraContainer.addView(mCameraPreview);
                    }
                });
            }
        }
    }

    private void setCameraDisplayOrientation() {
        if (mCamera != null) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(currentCameraId, info);
            int w_rotation = mMainService.mWindowManager.getDefaultDisplay().getRotation();
            int degrees = 0;
            switch (w_rotation) {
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
            int result;
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                // Front camera: the sum is mirrored, e.g. sensor 270 with display rotation 0 gives
                // 270, then (360-270)%360 = 90.
                result = (info.orientation + degrees) % 360;
                result = (360 - result) % 360;  // compensate the mirror
            } else {  // back-facing
                // Back camera: the +360 keeps the value non-negative, e.g. sensor 90 with display
                // at 270 gives (90-270+360)%360 = 180.
                result = (info.orientation - degrees + 360) % 360;
            }

            Log.d(TAG, "orientation is :" + result);

            mCamera.setDisplayOrientation(result);
            mCamera.getParameters().setRotation(result);
        }
    }

    /**
     * isFlashOn is the caller's current state. true switches the camera to FLASH_MODE_OFF. false
     * switches it to TORCH only if the mode now reads off. Returns the drawable for the new state,
     * or 0 in three cases: nothing changed, the parameters are null, or (with a toast) the camera
     * is missing or currentCameraId is not CAMERA_FACING_BACK.
     */
    public int activateFlashLight(boolean isFlashOn) {
        int drawbleId = 0;
        if ((mCamera != null) && (currentCameraId == Camera.CameraInfo.CAMERA_FACING_BACK)) {
            Camera.Parameters cameraParams = mCamera.getParameters();
            if (cameraParams != null) {
                String flashMode = cameraParams.getFlashMode();
                if (!isFlashOn) {
                    if (Camera.Parameters.FLASH_MODE_OFF.equalsIgnoreCase(flashMode)) {
                        cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        mCamera.setParameters(cameraParams);
                        drawbleId = R.drawable.flashlight_on;
                        mMainService.isFlashOn = true;
                    }
                } else {
                    cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    mCamera.setParameters(cameraParams);
                    drawbleId = R.drawable.flashlight_off;
                    mMainService.isFlashOn = false;
                }
            }
        } else {
            Toast.makeText(mMainService, "No flash in front camera", Toast.LENGTH_SHORT)
                    .show();
        }
        return drawbleId;
    }

    public int getCurrentCameraId() {
        return currentCameraId;
    }

    public void setCurrentCameraId(int currentCameraId) {
        this.currentCameraId = currentCameraId;
    }

    public Camera getCamera() {
        return mCamera;
    }

    public void setmCamera(Camera mCamera) {
        this.mCamera = mCamera;
    }

    /**
     * With flag true, blinks the torch ten times, 100 ms on and 100 ms off, about two seconds in
     * all, on a new thread with its own Looper. The posted loop quits that Looper at the end, so
     * Looper.loop() returns and the thread ends. With flag false nothing happens.
     */
    public void FlickerFlashLight(boolean flag) {
        if (mCamera != null) {
            final Camera.Parameters params = mCamera.getParameters();
            if (flag) {
                Thread thread = new Thread(new Runnable() {
                    public void run() {
                        // A new thread has no Looper until it prepares one.
                        Looper.prepare();
                        Handler flickHandler = new Handler();
                        flickHandler.post(new Runnable() {
                            private long nextblink;
                            private final int blinkrate_ms = 100;

                            public void run() {
                                for (int i = 0; i < 10; i++) {
                                    nextblink = SystemClock.elapsedRealtime() + blinkrate_ms;
                                    params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                                    mCamera.setParameters(params);
                                    // Sleeps in a loop until the 100 ms deadline has passed,
                                    // recomputing the remaining time on each pass.
                                    while (SystemClock.elapsedRealtime() < nextblink) {
                                        SystemClock.sleep(nextblink - SystemClock.elapsedRealtime());
                                    }
                                    nextblink = SystemClock.elapsedRealtime() + blinkrate_ms;
                                    params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                                    mCamera.setParameters(params);
                                    while (SystemClock.elapsedRealtime() < nextblink) {
                                        SystemClock.sleep(nextblink - SystemClock.elapsedRealtime());
                                    }
                                }
                                Looper.myLooper().quit();
                            }
                        });
                        Looper.loop();
                    }
                });
                thread.start();
            }
        } else {
            Log.e(TAG, "problem with camera / flashLight ");
        }
    }

    /**
     * Accepts a capture only 667 ms or more after the last accepted one: with lastClick at 1000, a
     * call at 1500 is ignored and one at 1667 goes through.
     */
    public void take_picture() {
        Log.w(TAG, "take picture ");

        //debounce
        if (System.currentTimeMillis() >= (lastClick + 667)) {
            lastClick = System.currentTimeMillis();
            if (mCamera != null) {
                // This object serves as both the shutter callback and the JPEG callback; no raw
                // callback is requested.
                mCamera.takePicture(this,
                                    null,
                                    this);
            }
        }
    }

    //PIC_CALLBACK
    @Override
    public void onPictureTaken(byte[] bytes, Camera camera) {

        Log.d(TAG, "onPictureTaken -- bytes :" + bytes + " camera :" + camera);
        // A null buffer only shows a toast; the preview stays as it is.
        if (bytes == null) {
            Toast.makeText(mMainService, "No picture taken - problem with camera", Toast.LENGTH_SHORT)
                    .show();
        }
        else {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mMainService.closePreview();
                }
            });

            Toast.makeText(mMainService, "Loading....", Toast.LENGTH_SHORT)
                    .show();

            // The camera id goes with the bytes so the task can pick the rotation direction.
            SavePhotoTask savePhotoTask = new SavePhotoTask(mMainService,
                                                            bytes,
                                                            this,
                                                            currentCameraId);
            savePhotoTask.execute();
        }
    }

    //SHUTTER CALLBACK
    @Override
    public void onShutter() {
        Log.d(TAG, "on shutter");

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // api >= 17 plays the system shutter sound, older ones play our own click
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                    mCamera.enableShutterSound(true);
                else {
                    MediaPlayer m = MediaPlayer.create(mMainService, R.raw.camera_click);
                    m.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            mp.release();
                        }
                    });
                    m.start();
                }
            }
        });
    }

    @Override
    public void finishSavingToFile(String path) {

        Log.w(TAG, "file is :" + path);
        // Called from SavePhotoTask.onPostExecute with the saved file's path.
        mCurrentPhotoPath = path;
        Methods.startActivityWithPhoto(mMainService, path);
    }

    /**
     * Opens the camera whose id was last saved under last_camera_id, defaulting to
     * CAMERA_FACING_BACK. It reports success or failure both through isCamOpen and through the
     * callback, which getCameraInstance sets to MainService.
     */
    private class GetMyCamera implements Runnable {

        CameraCallback mCameraCallback;

        public GetMyCamera(CameraCallback cameraCallback) {
            mCameraCallback = cameraCallback;
        }

        @Override
        public void run() {
            currentCameraId = sp.getInt("last_camera_id", Camera.CameraInfo.CAMERA_FACING_BACK);
            try {
                mCamera = Camera.open(currentCameraId);
                mMainService.isCamOpen = true;
                mCameraCallback.cameraOpened(true);
            }
            catch (RuntimeException e) {
                Toast.makeText(mMainService, "Camera is not available or in use!", Toast.LENGTH_LONG)
                        .show();
                mMainService.isCamOpen = false;
                mCameraCallback.cameraOpened(false);
            }
        }
    }
}
