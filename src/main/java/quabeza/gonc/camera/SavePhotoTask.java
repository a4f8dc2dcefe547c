/*
 * Saves a camera JPEG as a rotated image file in the public Pictures directory, off the main
 * thread, and reports the path through SavePhotoCallback. The target file is created in
 * onPreExecute, or in doInBackground if it is still missing. doInBackground decodes the bytes,
 * rotates them by camera facing, re-encodes them and returns the path. onPostExecute delivers that
 * path to the callback only for a task that was not cancelled; cancelled runs end in onCancelled,
 * which logs it.
 */
package quabeza.gonc.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import quabeza.gonc.MainService;
import quabeza.gonc.interfaces.SavePhotoCallback;

public class SavePhotoTask extends AsyncTask<Void, Void, String> {

    private final String          TAG = getClass().getSimpleName();
    private       MainService     mMainService;
    private       byte[]          data;
    private       File imageFile;
    private SavePhotoCallback savePhotoCallback;
    private int cameraId;

    public SavePhotoTask(MainService mainService, byte[] singleBestPic, SavePhotoCallback cb, int currentCameraId) {
        data = singleBestPic;
        mMainService = mainService;
        savePhotoCallback = cb;
        cameraId = currentCameraId;
    }

    @Override
    protected void onPreExecute() {
        Log.w(TAG, "onPreExecute");

        try {
            // On failure the task is cancelled and imageFile stays null; doInBackground creates
            // the file itself whenever imageFile is null.
            imageFile = createImageFile();
        } catch (IOException e) {
            cancel(true);
            e.printStackTrace();
        }
    }

    @Override
    protected String doInBackground(Void... voids) {
        if (imageFile == null) {
            try {
                imageFile = createImageFile();
            } catch (IOException e) {
                e.printStackTrace();
                cancel(true);
                return null;
            }
        }
        // Decodes the camera's JPEG bytes; the rotated copy then replaces this bitmap for the rest
        // of the method.
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        bitmap = rotateImage(bitmap);

        try {
            FileOutputStream fos        = new FileOutputStream(imageFile);
            BufferedOutputStream bos    = new BufferedOutputStream(fos);

            if (bos != null) {
                // Re-encoded at quality 75 out of 100. A failed write cancels the task, so the path
                // goes to onCancelled and not to the callback.
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 75, bos)) cancel(true);
            }
            try {
                bos.flush();
            } catch (IOException e1) {
                e1.printStackTrace();
                cancel(true);
            }
            try {
                bos.close();
            } catch (IOException e1) {
                e1.printStackTrace();
                cancel(true);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            cancel(true);
        }
        // Frees the rotated bitmap's pixels after writing; the path below is returned even when
        // the write cancelled the task.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }

        return imageFile.getAbsolutePath();
    }

    @Override
    protected void onPostExecute(String path) {
        // Runs on the main thread, only for a task that was not cancelled.
        savePhotoCallback.finishSavingToFile(path);
    }

    /**
     * File.createTempFile creates an empty file named JPEG_<timestamp>_<digits>.jpg, where the
     * digits keep names unique for captures in the same second; it throws IOException if the file
     * cannot be created.
     */
    private File createImageFile() throws IOException {
        Log.d(TAG, "createImageFile");

        String timeStamp;
        Locale current = mMainService.getResources().getConfiguration().locale;
        // Formats with the configuration locale when one is set, else with the default locale.
        if (current != null)
            timeStamp = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", current).format(new Date());
        else
            timeStamp = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date());

        Log.d(TAG, "timeStamp: " + timeStamp);
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        Log.d(TAG, "storageDir: " + storageDir.toString());
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */ );

        Log.d(TAG, "image: " + image.toString());

        Log.d(TAG, "path: " + image.getAbsolutePath());

        return image;
    }

    /**
     * Turns the image a quarter turn: clockwise (90) for id CAMERA_FACING_BACK and
     * counter-clockwise (-90) otherwise, so a 4000x3000 frame becomes 3000x4000. Filtering is on
     * for the transform.
     */
    public Bitmap rotateImage(Bitmap src) {
        Matrix matrix = new Matrix();

        if (cameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
            matrix.setRotate(90);
        } else {
            matrix.setRotate(-90);
        }
        // create the rotated bitmap
        return Bitmap.createBitmap(src,
                                   0,
                                   0,
                                   src.getWidth(),
                                   src.getHeight(),
                                   matrix,
                                   true);
    }

    @Override
    protected void onCancelled(String path) {
        // path is doInBackground's result, null when it returned early.
        Log.e(TAG, "Task was canceled because :" + path);
        super.onCancelled(path);
    }
}
