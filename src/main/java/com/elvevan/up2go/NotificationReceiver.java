/*
 * Turns each incoming Firebase data message into a system notification. onMessageReceived copies
 * the message id and data into a Bundle and drops chat messages (those carrying dialog_id) while
 * the app is in the foreground. It then picks the channel and in-app route and, if an imageUrl is
 * given, waits for getImageAsync to fetch the picture on a single-thread executor before building
 * and posting. Any failure is logged and the message is dropped.
 */
package com.elvevan.up2go;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NotificationReceiver extends FirebaseMessagingService {
    /**
     * Image downloads run here one at a time, but the caller waits on each, so a message is held
     * until its image arrives or the timeouts lapse.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();
    /**
     * A slow or silent image server gives up after this long, and the notification is shown without it.
     */
    private static final int IMAGE_TIMEOUT_MILLIS = 5000;

    @Override
    public void onDestroy() {
        executorService.shutdown();
        super.onDestroy();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        try {
            Bundle extras = new Bundle();
            // This is set before the data is copied, so a data entry named "id" overwrites the
            // message id in the extras.
            extras.putString("id", remoteMessage.getMessageId());
            for (String key : remoteMessage.getData().keySet()) {
                extras.putString(key, remoteMessage.getData().get(key));
            }

            String dialogId = extras.getString("dialog_id", null);
            String body = extras.getString("message");
            boolean isChatMessage = dialogId != null;

            // Only chat messages are suppressed in the foreground; general ones are still shown.
            if (isAppInForeground(this) && isChatMessage) {
                Log.d("FirebaseMsgService", "App is in foreground, ignoring chat notification");
                return;
            }

            String channelId = isChatMessage ? MainActivity.CHANNEL_ID_CHAT : MainActivity.CHANNEL_ID_GENERAL;
            // The route becomes the intent's data URI; for message id "abc" the general route is
            // /reserved-area/push-notification-list/abc.
            String route = isChatMessage ? "/reserved-area/chat-list" : "/reserved-area/push-notification-list/" + remoteMessage.getMessageId();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(route), this, MainActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Keeps only the low 32 bits of the time, so the value may be negative; it serves as
            // both the PendingIntent request code and the notification id, giving each
            // notification its own intent.
            int notificationID = (int) System.currentTimeMillis();

            PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Blocks until the download ends; a null result means no picture style is added.
            Bitmap bitmap = getImageAsync(extras);

            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(this, channelId)
                            .setSmallIcon(R.mipmap.ic_notifications)
                            .setContentText(body)
                            .setContentTitle("Up2Go")
                            .setContentIntent(pendingIntent)
                            .setAutoCancel(false)
                            .setExtras(extras)
                            .setPriority(NotificationCompat.PRIORITY_HIGH);
            if (bitmap != null) {
                builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap));
            }
            Notification notification = builder.build();

            NotificationManager notificationManager = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);
            // A fresh random tag means a post never replaces an earlier notification, even one
            // with the same id.
            String tag = "up2go-" + UUID.randomUUID();
            notificationManager.notify(tag, notificationID, notification);

        } catch (Exception e) {
            Log.e("FirebaseMsgService", "ERROR:", e);
        }
    }

    private Bitmap getImageAsync(Bundle extras) {
        String imageUrl = extras.getString("imageUrl", null);
        Bitmap bitmap = null;
        if (imageUrl != null){
            try {
                // get has no time limit; an ExecutionException or an interruption is logged and
                // leaves bitmap null, so the notification still posts without a picture.
                bitmap = executorService.submit(() -> getBitmapFromUrl(imageUrl)).get();
            } catch (Exception e) {
                Log.e("FirebaseMsgService", "Error getting image for push notification", e);
            }
        }
        return bitmap;
    }

    private Bitmap getBitmapFromUrl(String imageUrl) {
        Bitmap bitmap = null;
        try {
            URL url = new URL(imageUrl);
            // A URL whose scheme is not http or https fails this cast with a ClassCastException,
            // which reaches getImageAsync as an ExecutionException instead of being caught by the
            // IOException handler below.
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setConnectTimeout(IMAGE_TIMEOUT_MILLIS);
            connection.setReadTimeout(IMAGE_TIMEOUT_MILLIS);
            connection.connect();
            try (InputStream input = connection.getInputStream()) {
                // decodeStream returns null when the bytes are not a decodable image.
                bitmap = BitmapFactory.decodeStream(input);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    private boolean isAppInForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();
        // With no process list, the app counts as background, so chat notifications are shown.
        if (runningAppProcesses == null) {
            return false;
        }
        String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : runningAppProcesses) {
            // Only the process named exactly as the package, at IMPORTANCE_FOREGROUND, counts;
            // visible or service importance does not.
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }
}
