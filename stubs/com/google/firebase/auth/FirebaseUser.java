/*
 * Stand-in for Firebase Authentication's signed-in user (a sign-in service, not served here).
 */
package com.google.firebase.auth;

public class FirebaseUser {
    private final String mDisplayName;
    private final String mEmail;
    private final String mUid;

    /**
     * Public constructor, unlike Firebase's abstract FirebaseUser, which apps cannot build;
     * getters return exactly these values.
     */
    public FirebaseUser(String displayName, String email, String uid) {
        mDisplayName = displayName;
        mEmail = email;
        mUid = uid;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getUid() {
        return mUid;
    }
}
