package com.google.firebase.database;

/** Stand-in for Firebase Realtime Database's error (see FirebaseDatabase): the in-memory tree never fails. */
public class DatabaseError {
}
