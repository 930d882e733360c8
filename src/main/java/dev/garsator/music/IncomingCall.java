/*
 * Stops music when the phone starts ringing. Each broadcast that arrives registers one shared
 * phone-state listener for call-state changes, and that listener pauses the MusicPlayer singleton
 * on the ringing state. If registering or pausing throws, the error is not passed on; a showAds
 * notification is posted through NotificationCenter instead.
 */
package dev.garsator.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import dev.garsator.music.MusicPlayer.MusicPlayer;

public class IncomingCall extends BroadcastReceiver {

    /**
     * Static, so the same listener object is reused on every later broadcast.
     */
    private static PhoneStateListener PhoneListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            TelephonyManager tmgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // One listener for the process: listening again with it replaces its registration, so
            // each state change reaches it once.
            if (PhoneListener == null) PhoneListener = new MyPhoneStateListener();
            tmgr.listen(PhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
        } catch (Throwable e) {
            NotificationCenter.getInstance().postNotificationName(NotificationCenter.showAds, 0);
        }
    }


    private class MyPhoneStateListener extends PhoneStateListener {

        @Override
        public void onCallStateChanged(int state,String incomingNumber) {
            // Only RINGING acts. IDLE and any other state do nothing, so playback is not resumed
            // when a call ends.
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    break;
            case TelephonyManager.CALL_STATE_RINGING:
                try {
                    MusicPlayer.getInstance().pause();
                } catch (Throwable e) {
                    NotificationCenter.getInstance().postNotificationName(NotificationCenter.showAds, 0);
                }
                break;
            }

        }
    }
}
