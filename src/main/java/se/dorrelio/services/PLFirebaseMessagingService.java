/*
 * Shows the notification body of each incoming push message as a long toast and vibrates for 500
 * milliseconds. onMessageReceived is called off the main thread, so showToast posts the work to a
 * Handler on the main looper, where toasts have to be shown. Messages with no notification part,
 * or with a null body, show nothing.
 */
package se.dorrelio.services;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class PLFirebaseMessagingService extends FirebaseMessagingService {

    private void showToast(final String msg) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Context context = getApplicationContext();
                Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
                toast.show();

                // getSystemService can return null; vibration is then skipped and the toast alone
                // is shown.
                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                if (v != null) {
                    // VibrationEffect exists only from API 26 (O), so older devices use the plain
                    // duration overload.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        v.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
                    } else {
                        //deprecated in API 26
                        v.vibrate(500);
                    }
                }
            }
        });
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Called first so the base class handling still runs before the toast is posted.
        super.onMessageReceived(remoteMessage);

        // Show the notification body on screen.
        if (remoteMessage.getNotification() != null) {
            String body = remoteMessage.getNotification().getBody();
            if (body != null) {
                showToast(body);
            }
        }
    }
}
