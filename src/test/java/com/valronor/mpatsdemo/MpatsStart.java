/*
 * Runs the app once as a console demo rather than as a check: it asserts nothing and fails only on
 * an exception. System properties steer the single test method. It grants the permissions, builds
 * MainActivity and prints its visible text views, optionally injects one push broadcast and prints
 * again with every posted notification, then destroys the activity.
 */
package com.valronor.mpatsdemo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start (mvn test -Dtest=MpatsStart): launches the app as Android would, the permissions
 * granted, prints the screen, then delivers the message given by -Dtitle, -Dcontent, -Dlink and
 * -Dtype, if any, and prints the screen and the notification. -Dimsi sets the SIM's IMSI.
 */
@RunWith(RobolectricTestRunner.class)
public class MpatsStart {
    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        // The same four permissions as in MainActivityTest, granted up front so no prompt appears
        // and the token is created at start.
        shadowOf(app).grantPermissions("android.permission.RECEIVE_SMS", "android.permission.READ_PHONE_STATE",
                "android.permission.INTERNET", "android.permission.RECEIVE_BOOT_COMPLETED");
        // Without -Dimsi, the subscriber id is left as Robolectric has it.
        if (System.getProperty("imsi") != null) {
            shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                    .setSubscriberId(System.getProperty("imsi"));
        }
        // Unlike MainActivityTest, no launch intent is passed, so a missing launcher entry in the
        // manifest would go unnoticed here.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        System.out.println("Application: " + app.getClass().getName());
        printScreen(controller.get());
        if (System.getProperty("title") != null) {
            // Content and link are null when their properties are not set. The type defaults to
            // "0", which the activity drops, so a message shows only with a nonzero -Dtype such as
            // 1, or 18 to open the package named in -Dlink. A non-numeric type throws
            // NumberFormatException and ends the run.
            LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(app.getPackageName() + ".MPATS")
                    .putExtra("title", System.getProperty("title"))
                    .putExtra("content", System.getProperty("content"))
                    .putExtra("link", System.getProperty("link"))
                    .putExtra("type", Integer.parseInt(System.getProperty("type", "0"))));
            // Delivers the queued broadcast before the screen is printed again.
            shadowOf(Looper.getMainLooper()).idle();
            printScreen(controller.get());
            for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                    .getAllNotifications()) {
                // Prints "none" for the tap when contentIntent is null, as happens for type 18
                // with a package that has no launch intent.
                System.out.println("Notification: " + n.extras.getString(Notification.EXTRA_TITLE) + " / "
                        + n.extras.getString(Notification.EXTRA_TEXT) + " / tap: "
                        + (n.contentIntent == null ? "none" : shadowOf(n.contentIntent).getSavedIntent().toUri(0)));
            }
        }
        controller.destroy();
    }

    /**
     * isShown is false when the view or any of its ancestors is not visible, so fields hidden
     * before a message arrives are left out. Each id must be a TextView, or the assignment throws
     * ClassCastException.
     */
    private static void printScreen(MainActivity activity) {
        int[] ids = {R.id.token, R.id.imsi, R.id.msg_notice, R.id.msg_title, R.id.msg_content};
        for (int id : ids) {
            TextView view = activity.findViewById(id);
            if (view.isShown()) {
                // Prints each line as the resource entry name and then the text, for example
                // "token: " followed by the stored token.
                System.out.println(activity.getResources().getResourceEntryName(id) + ": " + view.getText());
            }
        }
    }
}
