/*
 * Turns an alarm broadcast into a posted notification, with every setting read from the intent's
 * extras and a default used where one is absent. On Android 8 and later it first creates or
 * updates the channel named by the extras and builds on that channel; earlier versions build
 * without a channel. One number, parsed from the type extra, serves as the notification id and as
 * the tap intent's request code, so a later broadcast of the same type replaces the earlier
 * notification and its pending intent.
 */
package com.branozo.onesdk.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;

/**
 * 本地通知: posts the notification whose extras AndroidUtil.registerNotification put in the alarm.
 * A tap opens the app's launch activity with the same extras.
 */
public class NotificationBroadcaster extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String content = intent.getStringExtra("notifyContent");
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelID = intent.getStringExtra("channelID");
            // Android 8+ refuses a channel without a name; like the title, it falls back to the app's label.
            CharSequence channelName = intent.getStringExtra("channelName");
            if (TextUtils.isEmpty(channelName)) {
                channelName = context.getApplicationInfo().loadLabel(context.getPackageManager());
            }
            NotificationChannel channel = new NotificationChannel(channelID,
                    channelName, intent.getIntExtra("notifyImport", 3));
            channel.setDescription(intent.getStringExtra("description"));
            // When a channel with this id already exists, no second one is made; the system only
            // updates its name and description.
            manager.createNotificationChannel(channel);
            builder = new Notification.Builder(context, channelID);
        } else {
            builder = new Notification.Builder(context);
        }

        // The notification id is the type number, as the alarm's request code is; 0 if it is no number.
        int notifyID = 0;
        try {
            // Integer.parseInt(null) also throws NumberFormatException, so a missing type extra
            // gives id 0 as well.
            notifyID = Integer.parseInt(intent.getStringExtra("notifyType"));
        } catch (NumberFormatException e) {
        }

        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Copying every alarm extra onto the launch intent lets the launch activity see which
        // notification was tapped.
        launch.putExtras(intent);
        // With FLAG_UPDATE_CURRENT, a pending intent that matches one already present with the
        // same request code takes the new extras.
        PendingIntent contentIntent = PendingIntent.getActivity(context, notifyID, launch,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Auto-cancel defaults to on and the timestamp display to off; priority 0 is
        // PRIORITY_DEFAULT, and priority only applies below Android 8, where there are no
        // channels.
        builder.setContentTitle(intent.getStringExtra("notifyTitle"))
                .setContentText(content)
                .setPriority(intent.getIntExtra("notifyPriority", 0))
                .setAutoCancel(intent.getIntExtra("notifyAutoCancel", 1) != 0)
                .setShowWhen(intent.getIntExtra("notifyShowWhen", 0) != 0)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(getIconId(context, intent.getStringExtra("norifySmallIcon")))
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                        getIconId(context, intent.getStringExtra("notifyLargeIcon"))))
                .setContentIntent(contentIntent);
        String bigContentTitle = intent.getStringExtra("bigContentTitle");
        // With a big title, the expanded view shows the full content text under that title;
        // without one, no style is set.
        if (!TextUtils.isEmpty(bigContentTitle)) {
            builder.setStyle(new Notification.BigTextStyle().setBigContentTitle(bigContentTitle).bigText(content));
        }
        manager.notify(notifyID, builder.build());
    }

    /**
     * The drawable or mipmap of that name, or else the app icon.
     */
    private static int getIconId(Context context, String name) {
        int id = 0;
        if (!TextUtils.isEmpty(name)) {
            // A drawable wins over a mipmap of the same name, because the mipmap is looked up only
            // when getIdentifier returns 0 for the drawable.
            id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
            if (id == 0) {
                id = context.getResources().getIdentifier(name, "mipmap", context.getPackageName());
            }
        }
        // An empty or unknown name falls back to the application's icon, so the builder still gets
        // a small icon.
        return id != 0 ? id : context.getApplicationInfo().icon;
    }
}
