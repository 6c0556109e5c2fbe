package com.google.firebase.auth;

/** Stand-in for Firebase Auth (not served here): the signed-in uid is the system property firebase.uid. */
public class FirebaseAuth {

    public static FirebaseAuth getInstance() {
        return new FirebaseAuth();
    }

    public FirebaseUser getCurrentUser() {
        return System.getProperty("firebase.uid") == null ? null : new FirebaseUser();
    }
}
