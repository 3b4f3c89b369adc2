/*
 * Stand-in for Firebase Authentication (a sign-in service, not served here): nobody is signed in
 * until a test's own call to setCurrentUser signs somebody in.
 */
package com.google.firebase.auth;

/**
 * Unlike Firebase, getInstance needs no initialized FirebaseApp and never throws; one instance
 * lasts the whole process.
 */
public class FirebaseAuth {
    private static final FirebaseAuth ourInstance = new FirebaseAuth();

    private FirebaseUser mCurrentUser;

    public static FirebaseAuth getInstance() {
        return ourInstance;
    }

    public FirebaseUser getCurrentUser() {
        return mCurrentUser;
    }

    /** For tests only: the app itself never signs anybody in. */
    public void setCurrentUser(FirebaseUser user) {
        mCurrentUser = user;
    }
}
