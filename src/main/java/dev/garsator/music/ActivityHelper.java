/*
 * Passes an intent and a result callback to whatever listens for START_ACTIVITY, posting both as
 * notification arguments from the UI thread through Helper.runOnUIThread.
 */
package dev.garsator.music;

import android.content.Intent;

public class ActivityHelper {
    public interface OnResultActivity{
        void onActivityResult(Intent data);
    }
    public static void startActivityForResult(final Intent intent, final OnResultActivity onResultActivity) {
        Helper.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                NotificationCenter.getInstance().postNotificationName(NotificationCenter.START_ACTIVITY, intent, onResultActivity);
            }
        });
    }
}
