// Stand-in for Google Play services (play-services-auth): com.google.android.gms.auth.api.signin.GoogleSignInAccount.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {

    private final String serverAuthCode;

    public GoogleSignInAccount(String serverAuthCode) {
        this.serverAuthCode = serverAuthCode;
    }

    public String getServerAuthCode() {
        return serverAuthCode;
    }
}
