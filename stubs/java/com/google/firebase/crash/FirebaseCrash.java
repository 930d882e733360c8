// Stand-in for Firebase Crash Reporting: the error is only written to the log.
package com.google.firebase.crash;

import android.util.Log;

public class FirebaseCrash {

    public static void report(Throwable e) {
        Log.e("FirebaseCrash", "report", e);
    }
}
