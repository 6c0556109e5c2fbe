package com.google.firebase.auth;

/** Stand-in for Firebase Auth's signed-in user (see FirebaseAuth). */
public class FirebaseUser {

    public String getUid() {
        return System.getProperty("firebase.uid");
    }
}
