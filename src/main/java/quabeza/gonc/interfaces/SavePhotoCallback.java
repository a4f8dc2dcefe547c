package quabeza.gonc.interfaces;

/**
 * Callback for reporting the path of the saved picture
 */
public interface SavePhotoCallback {
    /**
     * Invoked once saving has finished; photoPath locates the written picture file.
     */
    public void finishSavingToFile(String photoPath);
}
