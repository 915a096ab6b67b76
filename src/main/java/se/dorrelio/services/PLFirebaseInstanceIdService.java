package se.dorrelio.services;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class PLFirebaseInstanceIdService extends FirebaseInstanceIdService {

    /**
     * Throws if NetworkSession.initialize has not been called yet.
     */
    public PLFirebaseInstanceIdService() {
        // Requires NetworkSession to be set up already
        NetworkSession.getInstance();
    }
}
