/*
 * Dialog cancel handler that posts the showAds notification, which BaseActivity answers by calling
 * showAds.
 */
package dev.garsator.music;

import android.content.DialogInterface;

class ShowAdsOnCancelListener  implements DialogInterface.OnCancelListener {
    final BaseActivity activity;
    ShowAdsOnCancelListener(BaseActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onCancel(DialogInterface dialogInterface) {
        NotificationCenter.getInstance().postNotificationName(NotificationCenter.showAds, 0);
    }
}
