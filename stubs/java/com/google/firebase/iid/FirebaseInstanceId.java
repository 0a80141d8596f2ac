// Stand-in for Firebase Cloud Messaging's instance id, which can't be had here.
package com.google.firebase.iid;

import java.util.UUID;

/**
 * Stand-in for Firebase's instance id, a push service that can't be had here: one token for this
 * app instance, made on first use.
 */
public class FirebaseInstanceId {

    private static FirebaseInstanceId instancia;
    private final String token = UUID.randomUUID().toString();

    public static synchronized FirebaseInstanceId getInstance() {
        if (instancia == null) {
            instancia = new FirebaseInstanceId();
        }
        return instancia;
    }

    public String getToken() {
        return token;
    }
}
