// Stand-in for Google Play services (play-services-appinvite): com.google.android.gms.appinvite.AppInviteInvitationResult.
package com.google.android.gms.appinvite;

import android.content.Intent;

import com.google.android.gms.common.api.Status;

public class AppInviteInvitationResult {

    /** Play services' status code when there is no invitation. */
    private static final int NO_INVITATION = 13;

    private final Intent invitationIntent;

    public AppInviteInvitationResult(Intent invitationIntent) {
        this.invitationIntent = invitationIntent;
    }

    public Status getStatus() {
        return new Status(invitationIntent != null ? 0 : NO_INVITATION);
    }

    public Intent getInvitationIntent() {
        return invitationIntent;
    }
}
