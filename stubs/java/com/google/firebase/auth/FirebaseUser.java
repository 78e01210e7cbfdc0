// Stand-in for Firebase Authentication (firebase-auth): com.google.firebase.auth.FirebaseUser.
package com.google.firebase.auth;

public abstract class FirebaseUser {

    public abstract String getUid();
}
