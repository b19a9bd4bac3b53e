package com.google.firebase.iid;

import java.util.UUID;

/**
 * Stands in for Firebase's FirebaseInstanceId (not served): getToken() gives this install's token,
 * made once and kept for the life of the process.
 */
public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private static String token;

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public synchronized String getToken() {
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
        }
        return token;
    }
}
