/*
 * Tests the shutter and the photo screen. A shadow camera hands over a JPEG that the test sets.
 * Pressing the shutter is expected to save the photo turned in the public Pictures folder, remove
 * the floating window and start the photo screen with the photo's path. The photo screen's share,
 * cancel and save buttons are each checked, including a save whose file is gone. Each test starts
 * the service anew through takePhoto and keeps it in the service field.
 */
package quabeza.gonc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics mode gives Bitmap real pixels for the JPEG encoding and decoding, which the
 * checks on the turned photo need.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PhotoTest.JpegCamera.class)
public class PhotoTest extends AppTest {

    /** A camera that hands over the picture the test sets, where Robolectric's hands over none. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        /**
         * Static, because Robolectric creates the shadow itself; null makes the camera hand over
         * no data.
         */
        static byte[] picture;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter,
                                   Camera.PictureCallback raw,
                                   Camera.PictureCallback jpeg) {
            // Calls the shutter callback and then the JPEG callback right away, on the calling
            // thread, with no camera; the raw callback is never called.
            shutter.onShutter();
            jpeg.onPictureTaken(picture, null);
        }
    }

    /** A 40x20 JPEG: left half red, right half blue. */
    private static byte[] redLeftBlueRight() {
        // 40 pixels wide and 20 high; columns 0 to 19 are red and columns 20 to 39 are blue, saved
        // at JPEG quality 100.
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 40; x++)
            for (int y = 0; y < 20; y++) bitmap.setPixel(x, y, x < 20 ? Color.RED : Color.BLUE);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
        return jpeg.toByteArray();
    }

    private MainService service;

    /** Starts the app and presses the shutter; returns the intent that opens the photo screen. */
    private Intent takePhoto(byte[] picture) throws InterruptedException {
        // Set before the start, because the shadow reads it when the shutter is pressed.
        JpegCamera.picture = picture;
        service = startFromLauncher();
        View shutter = service.root_layout.findViewById(R.id.b_shutter);
        shutter.performClick();
        // presses within 667 ms of the start are ignored; the debounce reads the wall clock
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        // 700 ms clears the 667 ms window by 33 ms, so the second press counts.
        Thread.sleep(700);
        shutter.performClick();
        // The photo is handled in the background, so the test waits until a started activity is
        // recorded; peek leaves that record in place. With no data no screen is started, so there
        // is no wait.
        if (picture != null) idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        // Takes the recorded start, or null when there is none.
        return shadowOf(app).getNextStartedActivity();
    }

    private ImageActivityDialog photoScreen() throws InterruptedException {
        // Builds the photo screen from the exact intent that the service sent.
        return Robolectric.buildActivity(ImageActivityDialog.class, takePhoto(redLeftBlueRight())).setup().get();
    }

    private void assertPreviewReopened() {
        // Runs the work that reopens the preview.
        idle();
        assertTrue(windows().contains(service.root_layout));
        assertTrue(service.isCamOpen);
    }

    @Test
    public void shutterSavesTheTurnedPhotoAndOpensThePhotoScreen() throws InterruptedException {
        Intent intent = takePhoto(redLeftBlueRight());

        // The floating window is gone while the photo screen is shown.
        assertFalse(windows().contains(service.root_layout));
        assertEquals("Loading....", ShadowToast.getTextOfLatestToast());
        assertEquals(ImageActivityDialog.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        File photo = new File(intent.getStringExtra("IMAGE_PATH"));
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), photo.getParentFile());
        // The name is JPEG_, then a group of four digits, then five groups of two digits, then an
        // underscore, more digits and .jpg.
        assertTrue(photo.getName(), photo.getName().matches("JPEG_\\d{4}(_\\d\\d){5}_\\d+\\.jpg"));
        Bitmap saved = BitmapFactory.decodeFile(photo.getPath());
        // Turning the photo a quarter turn swaps its sides: 40x20 becomes 20x40.
        assertEquals(20, saved.getWidth());
        assertEquals(40, saved.getHeight());
        // turned clockwise, the red left half is on top
        assertTrue(Color.red(saved.getPixel(10, 5)) > 200);
        // The blue right half ends up at the bottom, checked at (10,35).
        assertTrue(Color.blue(saved.getPixel(10, 35)) > 200);
    }

    @Test
    public void frontCameraPhotoIsTurnedCounterClockwise() throws InterruptedException {
        // commit writes the value synchronously, so the service reads the front camera, id 1, when
        // it starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("last_camera_id", 1).commit();
        Bitmap saved = BitmapFactory.decodeFile(takePhoto(redLeftBlueRight()).getStringExtra("IMAGE_PATH"));
        // the red left half goes to the bottom
        assertTrue(Color.red(saved.getPixel(10, 35)) > 200);
    }

    @Test
    public void noPictureDataLeavesThePreviewOpen() throws InterruptedException {
        // No data means no photo screen, a toast, and a window that is still shown.
        assertEquals(null, takePhoto(null));
        assertEquals("No picture taken - problem with camera", ShadowToast.getTextOfLatestToast());
        idle();
        assertTrue(windows().contains(service.root_layout));
    }

    @Test
    public void shareSendsThePhoto() throws InterruptedException {
        ImageActivityDialog screen = photoScreen();
        ImageView photo = screen.findViewById(R.id.iv_taken_photo);
        // The photo loads in the background, so the test waits until the view has a drawable.
        idleUntil(() -> photo.getDrawable() != null);

        screen.findViewById(R.id.ib_share).performClick();

        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpeg", share.getType());
        assertEquals("Shared by GoNC", share.getStringExtra(Intent.EXTRA_SUBJECT));
        File shared = new File(screen.getIntent().getStringExtra("IMAGE_PATH"));
        assertTrue(shared.isFile());
        // The stream is a file URI for the same path that the screen was given.
        assertEquals(Uri.fromFile(shared), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void cancelDeletesThePhotoAndReopensThePreview() throws InterruptedException {
        ImageActivityDialog screen = photoScreen();
        File photo = new File(screen.getIntent().getStringExtra("IMAGE_PATH"));

        // Cancel is expected to delete the file, finish the screen and bring the preview back.
        screen.findViewById(R.id.ib_cancel).performClick();

        assertFalse(photo.exists());
        assertTrue(screen.isFinishing());
        assertPreviewReopened();
    }

    @Test
    public void saveAddsThePhotoToTheGalleryAndReopensThePreview() throws InterruptedException {
        ImageActivityDialog screen = photoScreen();

        screen.findViewById(R.id.ib_save).performClick();

        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        // Counts any insert into the external images table; this is where
        // MediaStore.Images.Media.insertImage writes.
        assertTrue(resolver.getInsertStatements().stream()
                .anyMatch(s -> s.getUri().equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)));
        assertTrue(screen.isFinishing());
        assertPreviewReopened();
    }

    @Test
    public void saveOfAMissingPhotoSaysSoAndStays() throws InterruptedException {
        ImageActivityDialog screen = photoScreen();
        // Deleting the file makes insertImage throw FileNotFoundException, so
        // Methods.updateImageToGallery returns null.
        new File(screen.getIntent().getStringExtra("IMAGE_PATH")).delete();

        screen.findViewById(R.id.ib_save).performClick();

        // The screen stays open, and the preview stays closed.
        assertEquals("Unable to save image to gallery -- sorry", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        assertFalse(windows().contains(service.root_layout));
    }
}
