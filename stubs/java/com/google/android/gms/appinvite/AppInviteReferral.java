// Stand-in for Play Services' AppInviteReferral: an intent carries no referral.
package com.google.android.gms.appinvite;

import android.content.Intent;

public class AppInviteReferral {

    public static String getDeepLink(Intent intent) {
        return null;
    }

    public static String getInvitationId(Intent intent) {
        return null;
    }
}
