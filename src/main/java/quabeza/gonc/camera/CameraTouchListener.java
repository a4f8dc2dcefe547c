/*
 * Drags the floating preview window with the finger and closes the preview when it is dropped too
 * far off. Each move adds the raw-coordinate change since the last event to
 * MainService.root_layout_params and pushes them to the window manager. On release or cancel, the
 * final position is compared with 60% of the preview holder's width and height and with
 * ScreenChecker.SCREEN_H.
 */
package quabeza.gonc.camera;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import quabeza.gonc.MainService;
import quabeza.gonc.utils.ScreenChecker;

public class CameraTouchListener implements View.OnTouchListener {
    private final String TAG = getClass().getSimpleName();
    private       int    mPrevDragX;
    private       int    mPrevDragY;
    private MainService mMainService;
    private int   mStartDragX;

    public CameraTouchListener(MainService mainService) {
        mMainService = mainService;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        int action = event.getActionMasked();

        // Raw screen coordinates are used because the window itself moves under the finger, which
        // would shift view-relative coordinates.
        int X = (int) event.getRawX();
        int Y = (int) event.getRawY();

        switch (action) {

            case MotionEvent.ACTION_DOWN:

                mStartDragX = X;
                Log.i("mStartDragX", " = " + mStartDragX);

                mPrevDragX = X;
                mPrevDragY = Y;

                break;
            case MotionEvent.ACTION_MOVE:

                float diffX = X - mPrevDragX;
                float diffY = Y - mPrevDragY;

                // The x change is added for side left and subtracted for right; for any other side
                // value, x stays put and only y moves.
                if (mMainService.mServiceSide.equalsIgnoreCase("left")) {
                    mMainService.root_layout_params.x += diffX;
                } else if (mMainService.mServiceSide.equalsIgnoreCase("right")) {
                    mMainService.root_layout_params.x -= diffX;
                }
                mMainService.root_layout_params.y += diffY;

                mPrevDragX = X;
                mPrevDragY = Y;
                mMainService.mWindowManager.updateViewLayout(mMainService.root_layout, mMainService.root_layout_params);
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:

                Log.w(TAG, "ACTION_CANCEL");
                Log.i(TAG, "x params");
                Log.d(TAG, "root_layout_params.x: " + mMainService.root_layout_params.x);
                Log.d(TAG, "service width: " + mMainService.root_layout.getWidth());
                Log.d(TAG, "service width / 2: " + (mMainService.root_layout.getWidth() / 2));

                Log.d(TAG, "Math.abs(mMainService.root_layout_params.x) - " + Math.abs(mMainService.root_layout_params.x));
                Log.d(TAG, "(mMainService.preview_holder_layout.getWidth() * 0.70) - " +
                        (mMainService.preview_holder_layout.getWidth() * 0.70));
                Log.d(TAG, "(mMainService.preview_holder_layout.getWidth() * 0.65) - " +
                        (mMainService.preview_holder_layout.getWidth() * 0.65));
                Log.d(TAG, "mMainService.preview_holder_layout.getWidth() * 0.60 - " +
                        (mMainService.preview_holder_layout.getWidth() * 0.60));

                Log.i(TAG, "y params");
                Log.d(TAG, "root_layout_params.y: " + mMainService.root_layout_params.y);
                Log.d(TAG, "camera layout height: " + mMainService.preview_holder_layout.getHeight());
                Log.d(TAG, "camera layout height / 2: " + (mMainService.preview_holder_layout.getHeight() / 2));
                Log.d(TAG, "camera layout height 60%: " + (mMainService.preview_holder_layout.getHeight() * 0.60));

                // Horizontal close: with a holder width of 300 the limit is 180, so x = -200 or x
                // = 200 closes the preview.
                if (Math.abs(mMainService.root_layout_params.x) > (mMainService.preview_holder_layout.getWidth() * 0.60f)) {
                    mMainService.closePreview();
                }

                // Vertical close: with a holder height of 400 the limit is 240, so y = -250
                // closes; on a screen height of 1920, y above 1680 also closes. Both this and the
                // width check can fire on one release.
                int camSizeFor60Percent = (int) (mMainService.preview_holder_layout.getHeight() * 0.60f);
                if (mMainService.root_layout_params.y < 0) {
                    if (Math.abs(mMainService.root_layout_params.y) > camSizeFor60Percent) {
                        mMainService.closePreview();
                    }
                } else if (mMainService.root_layout_params.y > (ScreenChecker.SCREEN_H -
                        camSizeFor60Percent)) {
                    mMainService.closePreview();
                }
        }
        // Returning true consumes every event, so the view keeps receiving the MOVE and UP events
        // that follow the DOWN.
        return true;
    }
}
