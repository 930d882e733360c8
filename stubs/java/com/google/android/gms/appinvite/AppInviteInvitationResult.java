// Stand-in for Play Services' AppInviteInvitationResult.
package com.google.android.gms.appinvite;

import android.content.Intent;

import com.google.android.gms.common.api.Status;

/**
 * Play Services declares getStatus on Result, which this stub does not extend.
 */
public interface AppInviteInvitationResult {
    Status getStatus();

    Intent getInvitationIntent();
}
