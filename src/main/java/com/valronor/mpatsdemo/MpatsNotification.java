/*
 * Builds and posts a notification for a pushed message, with the message type deciding what a tap
 * opens. Type 18 treats the url as a package name and uses that app's launch intent, while other
 * types view the url as a URI; a null intent leaves the notification with no tap action. On
 * Android O and later, the channel is created before the builder is bound to it. From N on, a
 * custom expanded layout is used, showing the target app's icon for launch messages; older
 * versions use the launcher icon as the large icon. Each post gets an id from the clock.
 */
package com.valronor.mpatsdemo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

public class MpatsNotification {
    /**
     * Shared by createNotificationChannel and getNotificationBuilder; on O and later the ids must
     * match or the notification has no channel to appear in.
     */
    private static final String channelId = "wo_channel";
    private static final String channelName = "wo_push";

    /**
     * Message type whose url holds a package name to launch rather than a URI.
     */
    private static final int OPEN_APP = 18;

    /**
     * Returns null below O; sendNotification only calls it under its own O check.
     */
    private static NotificationChannel createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    channelId,
                    channelName,
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.GREEN);
            notificationChannel.setShowBadge(true);
            return notificationChannel;
        }
        return null;
    }

    /**
     * The channel-taking constructor exists only from O on, so older versions use the plain one.
     */
    private static Notification.Builder getNotificationBuilder(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return new Notification.Builder(context, channelId);
        } else {
            return new Notification.Builder(context);
        }
    }

    public static void sendNotification(Context context, String title, String content, String url, int type) {
        Log.e("mpats", "" + url);

        Intent intent;

        if (type == OPEN_APP) {
            Log.e("open app", "" + url);
            // getLaunchIntentForPackage yields null when the package isn't installed or has no
            // launcher activity, which also leaves no tap action.
            intent = url == null ? null : context.getPackageManager().getLaunchIntentForPackage(url);
        } else {
            Log.e("open other type:", "" + type);
            intent = url == null ? null : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }

        // With nothing to open, the notification has no tap action.
        PendingIntent pi = intent == null ? null : PendingIntent.getActivity(context, 0, intent, 0);

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists doesn't make a second one, so repeating
            // this on every post is harmless.
            nm.createNotificationChannel(createNotificationChannel());
        }


        Notification n = null;
        // setCustomBigContentView needs API 24 (N), hence the split.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            n = getNotificationBuilder(context)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setAutoCancel(true)
                    .setContentIntent(pi)
                    .setCustomBigContentView(getRemoteView(context, url, title, content, type))
                    .setContentTitle(title)
                    .setContentText(content)
                    .build();
        } else {
            n = getNotificationBuilder(context)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setAutoCancel(true)
                    .setContentIntent(pi)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                    .setContentTitle(title)
                    .setContentText(content)
                    .build();
        }
        // Ongoing keeps it from being swiped away; setAutoCancel still removes it when tapped.
        n.flags |= Notification.FLAG_ONGOING_EVENT;
        // The cast keeps only the low 32 bits of the time; two posts in the same millisecond share
        // an id, so the later one replaces the earlier.
        nm.notify((int) System.currentTimeMillis(), n);
    }

    private static RemoteViews getRemoteView(Context context, String url, String title, String content, int type) {
        RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.notification);
        // Only launch messages get an icon set; otherwise the layout's own image is left as is.
        if (url != null && type == OPEN_APP) {
            Bitmap bitmap = getIconByPackageName(context, url);
            remoteView.setImageViewBitmap(R.id.notification_icon, bitmap);
        }
        remoteView.setTextViewText(R.id.notification_title, title);
        remoteView.setTextViewText(R.id.notification_content, content);
        return remoteView;
    }

    /**
     * Returns null when context is null or the package isn't found (the stack trace is printed);
     * that null is passed on as the bitmap.
     */
    public static Bitmap getIconByPackageName(Context context, String packageName) {
        if (context != null) {
            PackageManager packageManager = context.getPackageManager();
            try {
                Drawable d = packageManager.getApplicationIcon(packageName);
                return convertDrawableToBitmap(d);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    private static Bitmap convertDrawableToBitmap(Drawable drawable) {
        if (drawable != null) {
            // Non-opaque drawables get ARGB_8888 to keep transparency; opaque ones use RGB_565 at
            // half the bytes per pixel. createBitmap needs a positive intrinsic width and height.
            Bitmap bitmap =
                    Bitmap.createBitmap(
                            drawable.getIntrinsicWidth(),
                            drawable.getIntrinsicHeight(),
                            drawable.getOpacity() != PixelFormat.OPAQUE
                                    ? Bitmap.Config.ARGB_8888
                                    : Bitmap.Config.RGB_565);

            Canvas canvas = new Canvas(bitmap);
            // Without bounds the drawable draws into an empty rectangle; these make it fill the
            // whole bitmap.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            drawable.draw(canvas);
            return bitmap;
        }
        return null;
    }
}
