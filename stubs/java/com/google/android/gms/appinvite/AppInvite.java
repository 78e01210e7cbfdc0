// Stand-in for Google Play services (play-services-appinvite): com.google.android.gms.appinvite.AppInvite.
package com.google.android.gms.appinvite;

import com.google.android.gms.common.api.Api;

/**
 * Holds the invite API's two shared constants.
 */
public final class AppInvite {

    public static final Api<Void> API = new Api<>();

    public static final AppInviteApi AppInviteApi = new AppInviteApi();

    private AppInvite() {
    }
}
