/*
 * Dialog button handler that posts the showAds notification, which BaseActivity answers by calling
 * showAds.
 */
package dev.garsator.music;

import android.content.DialogInterface;

class ShowAdsOnClickListener  implements DialogInterface.OnClickListener {
    final BaseActivity activity;
    ShowAdsOnClickListener(BaseActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        NotificationCenter.getInstance().postNotificationName(NotificationCenter.showAds, 0);
    }
}
