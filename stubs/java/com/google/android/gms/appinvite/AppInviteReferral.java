// Stand-in for Google Play services (play-services-appinvite): com.google.android.gms.appinvite.AppInviteReferral.
package com.google.android.gms.appinvite;

import android.content.Intent;

/**
 * Reads an invitation from the extras of the intent that it arrived in.
 */
public final class AppInviteReferral {

    public static final String EXTRA_DEEP_LINK = "com.google.android.gms.appinvite.DEEP_LINK";
    public static final String EXTRA_INVITATION_ID = "com.google.android.gms.appinvite.INVITATION_ID";

    private AppInviteReferral() {
    }

    public static String getDeepLink(Intent intent) {
        return intent.getStringExtra(EXTRA_DEEP_LINK);
    }

    public static String getInvitationId(Intent intent) {
        return intent.getStringExtra(EXTRA_INVITATION_ID);
    }
}
