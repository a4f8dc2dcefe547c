package quabeza.gonc.utils;

/**
 * Screen facts read by the floating window. MainService sets them when it is created.
 */
public class ScreenChecker {
    /**
     * The screen height in pixels.
     */
    public static int SCREEN_H;
}
