package quabeza.gonc.interfaces;

/**
 * Callback for the outcome of the an operation to open the Camera
 */
public interface CameraCallback {
    /**
     * Receives true when the camera was opened and false when opening failed.
     */
    public void cameraOpened(boolean opened);
}
