// Stand-in for Play Services' AppInvite: no invitation is ever found.
package com.google.android.gms.appinvite;

import android.app.Activity;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

public class AppInvite {
    public static final Api API = new Api();

    public static class AppInviteApi {

        /** The result never arrives, so the callback is not called. */
        public static PendingResult<AppInviteInvitationResult> getInvitation(GoogleApiClient client, Activity activity, boolean autoLaunchDeepLink) {
            return new PendingResult<>();
        }
    }
}
