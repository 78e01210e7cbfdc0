// Stand-in for Google Play services (play-services-appinvite): com.google.android.gms.appinvite.AppInviteApi.
package com.google.android.gms.appinvite;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

public class AppInviteApi {

    /**
     * The invitation that opened the activity: success iff its intent carries an invite deep link
     * (see AppInviteReferral). Nothing is launched here, whatever autoLaunchDeepLink says.
     */
    public PendingResult<AppInviteInvitationResult> getInvitation(GoogleApiClient client, Activity activity,
                                                                  boolean autoLaunchDeepLink) {
        Intent intent = activity.getIntent();
        boolean found = intent != null && AppInviteReferral.getDeepLink(intent) != null;
        return new PendingResult<>(new AppInviteInvitationResult(found ? intent : null));
    }
}
