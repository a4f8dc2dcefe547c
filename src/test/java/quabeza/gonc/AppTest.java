/*
 * Base class for the Robolectric tests. Before each test it registers a back camera and a front
 * camera with ShadowCamera, and it offers helpers to start the app the way its launcher does, to
 * run the main looper, and to list the views currently added to the window manager. Subclasses
 * read the app field.
 */
package quabeza.gonc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Starts the app as its launcher does, on a phone with a back camera (id 0) and a front one (id 1).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Application app;

    @Before
    public void addCameras() {
        app = RuntimeEnvironment.getApplication();
        // Each facing value is also the camera id it is registered under; the back camera reports
        // orientation 90 and the front camera 270.
        addCamera(Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
    }

    private static void addCamera(int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(facing, info);
    }

    /** Runs the launcher, then the service that it starts. */
    protected MainService startFromLauncher() {
        // Robolectric records started services without running them, so the test reads the
        // recorded intent and builds the service itself.
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MainService.class.getName(), started.getComponent().getClassName());
        // Runs onCreate and then onStartCommand, with flags 0 and start id 1.
        MainService service = Robolectric.buildService(MainService.class, started).create().startCommand(0, 1).get();
        // Runs the work that the start queued on the main looper.
        idle();
        return service;
    }

    protected static void idle() {
        // Runs every task queued so far on the main looper; in these tests nothing queued runs
        // until this is called.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds; background work goes on meanwhile. */
    protected static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // 20_000_000_000 ns is 20 seconds.
        long deadline = System.nanoTime() + 20_000_000_000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < deadline);
            idle();
            // The sleep gives background threads time to move on between idles.
            Thread.sleep(10);
        }
    }

    protected List<View> windows() {
        // The shadow lists only the views currently added, so a closed preview's root_layout drops
        // out of the list.
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Application.WINDOW_SERVICE))).getViews();
    }
}
