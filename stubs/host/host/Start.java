/*
 * Stand-in for the phone that hosts the app: starts the server stand-in, opens the launcher
 * activity on Robolectric, builds each activity that the app starts, and prints the screen that
 * shows. Run as the README says.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import se.dorrelio.main.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        AlarmServer.start();
        Activity top = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int tick = 0; tick < 150; tick++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // Only intents started by the current top activity are followed. A finished activity's
            // result never reaches the one that started it, unlike Android, which delivers it to
            // onActivityResult.
            Intent started = shadowOf(top).getNextStartedActivity();
            if (started != null) {
                top = Robolectric.buildActivity(
                        Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class),
                        started).setup().get();
            }
        }
        System.out.println("Screen: " + top.getClass().getSimpleName());
        print(top.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String id = view.getId() == View.NO_ID ? "" : " " + view.getResources().getResourceEntryName(view.getId());
            System.out.println("  " + view.getClass().getSimpleName() + id + ": \"" + text.getText() + "\""
                    + (view instanceof EditText ? " (hint \"" + text.getHint() + "\")" : "")
                    + (text.getError() == null ? "" : " error \"" + text.getError() + "\""));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
