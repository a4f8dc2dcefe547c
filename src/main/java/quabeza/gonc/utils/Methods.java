package quabeza.gonc.utils;

import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;

import quabeza.gonc.ImageActivityDialog;
import quabeza.gonc.MainService;

/**
 * Helpers shared by the service and the photo screen.
 */
public class Methods {
    private static final String TAG = "Methods";

    /**
     * Adds the photo to the device's image gallery. Returns the gallery's location of it, or null
     * when it could not be added.
     */
    public static String updateImageToGallery(Context context, File file) {
        try {
            return MediaStore.Images.Media.insertImage(context.getContentResolver(),
                                                       file.getAbsolutePath(),
                                                       file.getName(),
                                                       null);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "no photo to save: " + e.getMessage());
            return null;
        }
    }

    /**
     * Opens the photo screen with the photo at path.
     */
    public static void startActivityWithPhoto(MainService mainService, String path) {
        Intent intent = new Intent(mainService, ImageActivityDialog.class);
        intent.putExtra("IMAGE_PATH", path);
        // a service has no task of its own to start the screen in
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mainService.startActivity(intent);
    }
}
