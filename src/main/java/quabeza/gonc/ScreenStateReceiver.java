/*
 * Reacts to screen on/off broadcasts for the MainService passed in: turning the screen off closes
 * the service's preview if it is open, and turning it on clears the public screenOff flag.
 */
package quabeza.gonc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScreenStateReceiver extends BroadcastReceiver {
    public         boolean     screenOff;
    private final  String      TAG         = getClass().getSimpleName();
    private        MainService mMainService;

    public ScreenStateReceiver(MainService mainservice) {
        mMainService = mainservice;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();
        // A switch on a String throws NullPointerException if the intent has no action.
        switch (intentAction) {
            case Intent.ACTION_SCREEN_OFF:
                if (mMainService.isPreviewOpen) mMainService.closePreview();
                break;
            case Intent.ACTION_SCREEN_ON:
                screenOff = false;
                break;
        }
    }
}
