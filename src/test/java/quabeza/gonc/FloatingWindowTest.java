/*
 * Tests the floating window: dragging it, closing it with a fling, the torch, the flicker,
 * switching cameras and closing on screen-off. Touches are synthetic MotionEvents dispatched to
 * the preview holder, and the assertions read the service's public fields and the window list from
 * AppTest.
 */
package quabeza.gonc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import quabeza.gonc.camera.CameraPreview;

public class FloatingWindowTest extends AppTest {

    private static void touch(View view, int action, int x, int y) {
        // Every event carries time 0 and no meta state; recycle returns it to the pool once it has
        // been dispatched.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void drag(MainService service, int dx, int dy) {
        View holder = service.preview_holder_layout;
        // Presses at (200,200), moves once by (dx,dy) and releases at the same point, so the
        // listener sees a single move.
        touch(holder, MotionEvent.ACTION_DOWN, 200, 200);
        touch(holder, MotionEvent.ACTION_MOVE, 200 + dx, 200 + dy);
        touch(holder, MotionEvent.ACTION_UP, 200 + dx, 200 + dy);
        idle();
    }

    /**
     * A closed preview has its flag cleared, its window removed, its camera released and isCamOpen
     * false.
     */
    private void assertClosed(MainService service, Camera released) {
        assertFalse(service.isPreviewOpen);
        assertFalse(windows().contains(service.root_layout));
        assertTrue(shadowOf(released).isReleased());
        assertFalse(service.isCamOpen);
    }

    @Test
    public void dragMovesTheWindowAndAFlingOffAnEdgeClosesIt() {
        MainService service = startFromLauncher();
        Camera camera = service.mCameraHelper.getCamera();
        // The width is only nonzero after the layout pass that runs in idle; the drag distances
        // below scale with it.
        int width = service.preview_holder_layout.getWidth();
        assertTrue(width > 0);

        // Moving by half the width across and 20 pixels down is expected to move the window by
        // exactly that much and keep it open.
        drag(service, width / 2, 20);
        assertEquals(width / 2, service.root_layout_params.x);
        assertEquals(20, service.root_layout_params.y);
        assertTrue(service.isPreviewOpen);
        assertTrue(windows().contains(service.root_layout));

        // With the window already half its width to the right, a further fifth of its width is
        // expected to close it.
        drag(service, width / 5, 0);
        assertClosed(service, camera);

        service.openPreview();
        idle();
        // Reopening opens a new camera, so the camera to check for release is fetched again.
        camera = service.mCameraHelper.getCamera();
        assertEquals(0, service.root_layout_params.x);
        // A drag upward by the holder's full height also closes the window.
        drag(service, 0, -service.preview_holder_layout.getHeight());
        assertClosed(service, camera);
    }

    @Test
    public void torchTogglesOnTheBackCameraOnly() {
        MainService service = startFromLauncher();
        Camera camera = service.mCameraHelper.getCamera();
        ImageButton torch = service.root_layout.findViewById(R.id.ib_flash);
        // a back camera without a flash has no flash mode
        Camera.Parameters parameters = camera.getParameters();
        parameters.remove("flash-mode");
        camera.setParameters(parameters);
        // With no flash mode, the click leaves the torch off.
        torch.performClick();
        assertFalse(service.isFlashOn);

        // A flash mode of off marks the camera as having a torch.
        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(parameters);

        // The first click turns the torch on and shows the on icon; the next click turns it off
        // again.
        torch.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertEquals(R.drawable.flashlight_on, shadowOf(torch.getDrawable()).getCreatedFromResId());

        torch.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        assertEquals(R.drawable.flashlight_off, shadowOf(torch.getDrawable()).getCreatedFromResId());

        service.root_layout.findViewById(R.id.b_switch).performClick();
        // Runs the attach step that the switch posted.
        idle();
        torch.performClick();
        // The front camera has no flash, so the click shows a toast and the flag stays false.
        assertEquals("No flash in front camera", ShadowToast.getTextOfLatestToast());
        assertFalse(service.isFlashOn);
    }

    /** A camera that logs the flash mode of each setParameters, from any thread. */
    @Implements(Camera.class)
    public static class FlashLogCamera extends ShadowCamera {
        /**
         * Static, so the test can read it; copy-on-write, because the flicker writes from another
         * thread while the test thread reads.
         */
        static final List<String> flashModes = new CopyOnWriteArrayList<>();

        @Implementation
        protected void setParameters(Camera.Parameters parameters) {
            flashModes.add(parameters.getFlashMode());
            super.setParameters(parameters);
        }
    }

    @Test
    @Config(shadows = FlashLogCamera.class)
    public void flickerBlinksTheTorchTenTimes() throws InterruptedException {
        MainService service = startFromLauncher();
        // Cleared after start-up, so only the flicker's calls are counted.
        FlashLogCamera.flashModes.clear();

        service.mCameraHelper.FlickerFlashLight(true);

        // Ten blinks are 20 setParameters calls; idleUntil keeps the main looper running while
        // they happen.
        idleUntil(() -> FlashLogCamera.flashModes.size() == 20);
        for (int i = 0; i < 20; i++) {
            // Even entries turn the torch on and odd entries turn it off; for example, entry 0 is
            // torch and entry 1 is off.
            String mode = i % 2 == 0 ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
            assertEquals(mode, FlashLogCamera.flashModes.get(i));
        }
    }

    @Test
    public void switchReopensThePreviewOnTheOtherCamera() {
        MainService service = startFromLauncher();
        Camera back = service.mCameraHelper.getCamera();

        service.root_layout.findViewById(R.id.b_switch).performClick();
        // Runs the attach step that the switch posted after the detach.
        idle();

        // The back camera, id 0, switches to the front camera, id 1.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("last_camera_id", -1));
        assertTrue(shadowOf(back).isReleased());
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
        assertEquals(1, service.mCameraHelper.getCurrentCameraId());
        Camera front = service.mCameraHelper.getCamera();
        assertFalse(shadowOf(front).isReleased());
        FrameLayout container = service.root_layout.findViewById(R.id.camera_container);
        assertTrue(container.getChildAt(0) instanceof CameraPreview);
        assertTrue(service.isPreviewOpen);
    }

    @Test
    public void screenOffClosesThePreview() {
        MainService service = startFromLauncher();
        Camera camera = service.mCameraHelper.getCamera();

        // Delivered through the receiver that the service registered in onCreate; idle runs the
        // delivery.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();

        assertClosed(service, camera);
    }
}
