/*
 * Stand-in for Firebase's instance id service (the real one needs Google Play services): the
 * host calls onTokenRefresh when a new push token arrives.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
