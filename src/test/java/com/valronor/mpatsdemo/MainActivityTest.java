/*
 * Drives MainActivity under Robolectric and checks what the screen, the toasts and the
 * notification manager show after a launch, a permission answer or a pushed message. Each test
 * builds the activity through launch, which first grants the four permissions (or not) and sets
 * the SIM's IMSI. Launch also keeps the controller that text and tearDown later read. Messages go
 * in through send as local broadcasts on the package's .MPATS action and arrive only when the main
 * looper is idled. The token assertions rely on Robolectric giving each test a fresh application,
 * so every test starts with no stored token.
 */
package com.valronor.mpatsdemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mpats.lib.Mpats;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The four permissions the activity asks for, in the order it asks;
     * permissionPromptInitsWhenAllAreGranted compares the requested array to this one element by
     * element, so the order matters.
     */
    private static final String[] PERMISSIONS = {"android.permission.RECEIVE_SMS",
            "android.permission.READ_PHONE_STATE", "android.permission.INTERNET",
            "android.permission.RECEIVE_BOOT_COMPLETED"};
    /**
     * The tests only check that this same string reaches the imsi view.
     */
    private static final String IMSI = "460011234567890";
    private static final String LINK = "https://example.com/news";
    private static final String OTHER = "com.example.other";
    /**
     * Robolectric's application for the current test; startShowsTokenAndImsi requires it to be a
     * MpatsApplication, so the manifest must name that class.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadowed so that tests can count and read the posted notifications; size() counts only those
     * still posted.
     */
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Set by launch and read by text and tearDown, so those helpers need launch to have run first.
     */
    private ActivityController<MainActivity> controller;

    /**
     * Returns the activity after setup(), which takes it through create, start, resume and
     * visible; with granted false no permission is held, so the activity has to prompt.
     */
    private MainActivity launch(boolean granted) {
        if (granted) {
            shadowOf(app).grantPermissions(PERMISSIONS);
        }
        // Set before the activity is built because the screen reads the IMSI while it starts.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId(IMSI);
        // Resolving the launch intent through the package manager starts the activity as the home
        // screen would, and it finds nothing if the manifest has no launcher entry.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        return controller.get();
    }

    /**
     * Posts a push message the way the app receives one: content is always the title plus " body",
     * so "hello" gives "hello body". The type extra is left out entirely when type is null, so the
     * missing-extra case can be tested.
     */
    private void send(String title, Integer type, String link) throws InterruptedException {
        Intent intent = new Intent(app.getPackageName() + ".MPATS")
                .putExtra("title", title).putExtra("content", title + " body").putExtra("link", link);
        if (type != null) {
            intent.putExtra("type", (int) type);
        }
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
        // LocalBroadcastManager delivers on the main looper, so without idling nothing would
        // arrive before the assertions run.
        shadowOf(Looper.getMainLooper()).idle();
        // Without the pause, two sends in the same millisecond would share an id and the second
        // notification would replace the first, leaving one where pushedMessageShowsTheLatest
        // expects two.
        Thread.sleep(2); // notification ids are the time in milliseconds
    }

    /**
     * Reads the current text of a TextView in the launched activity; an empty view gives "".
     */
    private String text(int id) {
        return ((TextView) controller.get().findViewById(id)).getText().toString();
    }

    /**
     * Registers an 8 by 8 bitmap filled with red as OTHER's icon, so reading any pixel, such as
     * (4, 4), back as Color.RED proves the icon came from the package manager.
     */
    private void giveOtherARedIcon() {
        Bitmap red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        shadowOf(app.getPackageManager()).setApplicationIcon(OTHER, new BitmapDrawable(app.getResources(), red));
    }

    @After
    public void tearDown() {
        // closedScreenIgnoresLaterMessages destroys the activity itself, so this check keeps it
        // from being destroyed twice; tests that never launch leave controller null.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.destroy();
        }
    }

    @Test
    public void startShowsTokenAndImsi() {
        launch(true);
        assertTrue(app instanceof MpatsApplication);
        assertEquals(MainActivity.class.getName(),
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName());
        assertEquals(Mpats.getTokenStr(app), text(R.id.token));
        assertEquals(IMSI, text(R.id.imsi));
        // No toast at all means that neither the permission warning nor the no-network warning
        // fired on a normal start.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void permissionPromptInitsWhenAllAreGranted() {
        MainActivity activity = launch(false);
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // 10000 is the request code the activity uses; the answer below must carry the same code
        // to be handled.
        assertEquals(10000, request.requestCode);
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
        // Before the answer, init has not run, so the token view is still empty.
        assertEquals("", text(R.id.token));
        shadowOf(app).grantPermissions(PERMISSIONS);
        // A new int[4] is all zeros, which is PackageManager.PERMISSION_GRANTED for each of the
        // four permissions.
        activity.onRequestPermissionsResult(10000, PERMISSIONS, new int[4]);
        assertEquals(Mpats.getTokenStr(app), text(R.id.token));
        assertEquals(IMSI, text(R.id.imsi));
    }

    @Test
    public void deniedPermissionShowsToastWithoutInit() {
        // -1 is PERMISSION_DENIED, so one denied permission out of four is enough to show the
        // toast and skip init.
        launch(false).onRequestPermissionsResult(10000, PERMISSIONS, new int[]{0, -1, 0, 0});
        assertEquals("请手动开启必要的权限，否则程序将无法运行!", ShadowToast.getTextOfLatestToast());
        // getTokenStr gives null while no token is stored, which shows that init never ran.
        assertNull(Mpats.getTokenStr(app));
    }

    @Test
    public void noNetworkWarnsAndStillShowsTokenAndImsi() {
        // No active network makes Mpats.isNetworkAvailable false; the test then shows that the
        // warning is only a toast and stops neither init nor the IMSI read.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        launch(true);
        assertEquals("当前无网络连接，请打开网络后重新开启本应用", ShadowToast.getTextOfLatestToast());
        assertEquals(Mpats.getTokenStr(app), text(R.id.token));
        assertEquals(IMSI, text(R.id.imsi));
    }

    @Test
    public void pushedMessageShowsTheLatest() throws Exception {
        launch(true);
        send("first", 1, LINK);
        // The second message has no link, yet it still posts a notification and still replaces the
        // shown title and content.
        send("second", 1, null);
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.msg_notice).getVisibility());
        assertEquals("second", text(R.id.msg_title));
        assertEquals("second body", text(R.id.msg_content));
        // Both notifications stay posted because send pauses between them, so they get different
        // ids.
        assertEquals(2, shadowOf(nm).size());
    }

    @Test
    public void messageOfTypeZeroOrNoTypeIsDropped() throws Exception {
        launch(true);
        send("zero", 0, LINK);
        // Passing null leaves the type extra out, and such a message is dropped just like one with
        // an explicit 0.
        send("none", null, LINK);
        assertEquals(View.GONE, controller.get().findViewById(R.id.msg_notice).getVisibility());
        // Dropped messages neither show the notice nor post anything.
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void notificationOpensLinkFromItsChannel() throws Exception {
        launch(true);
        send("hello", 1, LINK);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        // The channel is looked up by the notification's channel id, so this checks both that
        // "wo_channel" exists and that it carries the name "wo_push".
        assertEquals("wo_push", nm.getNotificationChannel(n.getChannelId()).getName());
        assertEquals("wo_channel", n.getChannelId());
        assertEquals(R.mipmap.ic_launcher, n.getSmallIcon().getResId());
        assertEquals("hello", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("hello body", n.extras.getString(Notification.EXTRA_TEXT));
        // The expanded view uses the app's own notification layout rather than the standard
        // template.
        assertEquals(R.layout.notification, n.bigContentView.getLayoutId());
        // Robolectric keeps the intent inside the PendingIntent, so the test reads what a tap
        // would open: a view intent on the link.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals(LINK, tap.getDataString());
    }

    @Test
    public void openAppNotificationLaunchesThePackageAndShowsItsIcon() throws Exception {
        // Gives OTHER a launcher activity, so a launch intent for the package resolves to this
        // component; without the MAIN/LAUNCHER filter none would be found.
        ComponentName main = new ComponentName(OTHER, OTHER + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
        giveOtherARedIcon();
        launch(true);
        // Type 18 treats the link as the name of a package to open, not as a URL.
        send("open", 18, OTHER);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(main, shadowOf(n.contentIntent).getSavedIntent().getComponent());
        // Inflating the RemoteViews into a throwaway parent gives a real view tree in which the
        // icon set on the notification can be read.
        View big = n.bigContentView.apply(app, new LinearLayout(app));
        Bitmap icon = ((BitmapDrawable) ((ImageView) big.findViewById(R.id.notification_icon)).getDrawable()).getBitmap();
        assertEquals(Color.RED, icon.getPixel(4, 4));
        // Clearing first makes index 0 below the notification for the missing package.
        nm.cancelAll();
        send("missing", 18, "com.example.missing");
        // A package with no launch intent still gets a notification, but one with no tap action.
        assertNull(shadowOf(nm).getAllNotifications().get(0).contentIntent);
    }

    @Test
    public void iconByPackageNameIsTheInstalledIconOrNull() {
        giveOtherARedIcon();
        // Gives the package's icon as a Bitmap; an unknown package or a null context both give
        // null rather than an exception.
        assertEquals(Color.RED, MpatsNotification.getIconByPackageName(app, OTHER).getPixel(4, 4));
        assertNull(MpatsNotification.getIconByPackageName(app, "com.example.missing"));
        assertNull(MpatsNotification.getIconByPackageName(null, OTHER));
    }

    @Test
    public void closedScreenIgnoresLaterMessages() throws Exception {
        launch(true);
        // Once the activity is destroyed, messages no longer reach it: its views keep their empty
        // text and nothing is posted, so notifications are only posted while the screen is alive.
        controller.destroy();
        send("late", 1, LINK);
        assertEquals("", text(R.id.msg_title));
        assertEquals(0, shadowOf(nm).size());
    }
}
