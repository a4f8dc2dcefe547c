/*
 * Tests the app's start. From the launcher, the back camera is opened and its preview is shown on
 * the surface with display orientation 90. When every camera open throws, a toast appears, and the
 * window is shown with an empty camera container.
 */
package quabeza.gonc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import quabeza.gonc.camera.CameraPreview;

public class StartTest extends AppTest {

    @Test
    public void launcherShowsTheBackCameraPreview() {
        MainService service = startFromLauncher();

        // The window is added, both flags are set, and camera 0 was the last camera opened.
        assertTrue(windows().contains(service.root_layout));
        assertTrue(service.isPreviewOpen);
        assertTrue(service.isCamOpen);
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, ShadowCamera.getLastOpenedCameraId());
        FrameLayout container = service.root_layout.findViewById(R.id.camera_container);
        // Exactly one child, the CameraPreview.
        assertEquals(1, container.getChildCount());
        CameraPreview preview = (CameraPreview) container.getChildAt(0);
        // Robolectric creates no surface, so the test calls surfaceCreated on each registered
        // callback itself.
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(preview)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        ShadowCamera camera = shadowOf(service.mCameraHelper.getCamera());
        // The preview has started on that holder.
        assertTrue(camera.isPreviewing());
        assertEquals(holder, camera.getPreviewDisplay());
        // the back camera (orientation 90) on an upright screen
        assertEquals(90, camera.getDisplayOrientation());
    }

    @Implements(Camera.class)
    public static class CameraInUse extends ShadowCamera {
        @Implementation
        protected static Camera open(int cameraId) {
            // Every open throws, as it would if the camera were already in use.
            throw new RuntimeException("in use");
        }
    }

    @Test
    @Config(shadows = CameraInUse.class)
    public void cameraInUseGivesAToastAndNoPreview() {
        MainService service = startFromLauncher();

        // The open fails, yet the window is still added; only the container stays empty.
        assertEquals("Camera is not available or in use!", ShadowToast.getTextOfLatestToast());
        assertFalse(service.isCamOpen);
        assertTrue(windows().contains(service.root_layout));
        assertEquals(0, ((FrameLayout) service.root_layout.findViewById(R.id.camera_container)).getChildCount());
    }
}
