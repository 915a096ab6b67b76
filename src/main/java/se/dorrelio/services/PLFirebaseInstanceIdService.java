package se.dorrelio.services;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class PLFirebaseInstanceIdService extends FirebaseInstanceIdService {

    /**
     * Throws if NetworkSession.initialize has not been called yet.
     */
    public PLFirebaseInstanceIdService() {
        // Requires NetworkSession to be set up already
        NetworkSession.getInstance();
    }

    /**
     * Called by the host when a new push token arrives.
     */
    @Override
    public void onTokenRefresh() {
        DeviceService.getInstance().setDeviceToken(FirebaseInstanceId.getInstance().getToken());
    }
}
