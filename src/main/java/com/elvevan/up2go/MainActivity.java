/*
 * Hosts the app's web content through BridgeActivity and registers, at each creation, the two
 * notification channels whose ids NotificationReceiver uses to post chat and general messages.
 */
package com.elvevan.up2go;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.RequiresApi;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    /**
     * These ids must match the channel ids that NotificationReceiver passes to
     * NotificationCompat.Builder.
     */
    public static final String CHANNEL_ID_CHAT = "chat-channel";
    public static final String CHANNEL_ID_GENERAL = "general-channel";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Creates the notification channels, but only on API 26+ because
        // the NotificationChannel class is not available before that
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannels();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createNotificationChannels() {
        NotificationChannel chatChannel = new NotificationChannel(
                CHANNEL_ID_CHAT, "Chat", NotificationManager.IMPORTANCE_HIGH);
        NotificationChannel generalChannel = new NotificationChannel(
                CHANNEL_ID_GENERAL, "General", NotificationManager.IMPORTANCE_HIGH);

        NotificationManager notificationManager =
                getSystemService(NotificationManager.class);
        // This runs on every onCreate; creating a channel whose id already exists keeps the user's
        // settings, so changing the importance here does not alter an installed channel.
        notificationManager.createNotificationChannel(chatChannel);
        notificationManager.createNotificationChannel(generalChannel);
    }
}
