/*
 * Subclasses the Firebase instance-ID service but only delegates token refreshes upward.
 */
package com.example.mistikamejorada.servicios;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class FireBaseId extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
    }
}
