// Stand-in for Firebase Cloud Messaging's push message, which can't be had here.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase's push message, a push service that can't be had here: built from a
 * Bundle, its data are the Bundle's text values.
 */
public class RemoteMessage {

    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String clave : bundle.keySet()) {
            Object valor = bundle.get(clave);
            if (valor instanceof String) {
                data.put(clave, (String) valor);
            }
        }
        return data;
    }
}
