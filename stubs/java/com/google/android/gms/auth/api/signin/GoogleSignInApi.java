// Stand-in for Google Play services (play-services-auth): com.google.android.gms.auth.api.signin.GoogleSignInApi.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Google sign-in. The sign-in screen is whatever answers ACTION_SIGN_IN; it hands the server auth code
 * back in the result Intent under EXTRA_SERVER_AUTH_CODE.
 */
public class GoogleSignInApi {

    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_SERVER_AUTH_CODE = "server_auth_code";

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(ACTION_SIGN_IN);
    }

    /** Succeeds iff the result carries a server auth code. */
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String code = data == null ? null : data.getStringExtra(EXTRA_SERVER_AUTH_CODE);
        return new GoogleSignInResult(code == null ? null : new GoogleSignInAccount(code));
    }

    /**
     * This and revokeAccess change nothing and always report success; Play services clears the
     * signed-in account and, on revoke, also the access the user granted.
     */
    public PendingResult<Status> signOut(GoogleApiClient client) {
        return new PendingResult<>(new Status(0));
    }

    public PendingResult<Status> revokeAccess(GoogleApiClient client) {
        return new PendingResult<>(new Status(0));
    }
}
